/*
 * Wraps one RSAKeyValueType; getIdentityLink takes an array of these as keyValue.
 */
package at.gv.bmi.szr.key;

public class KeyValueType {
	private RSAKeyValueType RSAKeyValue;

	public RSAKeyValueType getRSAKeyValue() {
		return RSAKeyValue;
	}

	public void setRSAKeyValue(RSAKeyValueType RSAKeyValue) {
		this.RSAKeyValue = RSAKeyValue;
	}
}
