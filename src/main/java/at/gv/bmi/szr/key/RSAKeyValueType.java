/*
 * Holds one RSA public key as modulus and exponent strings, which TestCasePool fills from rsakey
 * attributes.
 */
package at.gv.bmi.szr.key;

public class RSAKeyValueType {
	private String modulus;
	private String exponent;

	public String getModulus() {
		return modulus;
	}

	public void setModulus(String modulus) {
		this.modulus = modulus;
	}

	public String getExponent() {
		return exponent;
	}

	public void setExponent(String exponent) {
		this.exponent = exponent;
	}
}
