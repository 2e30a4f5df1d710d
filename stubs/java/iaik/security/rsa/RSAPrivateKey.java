/*
 * Stand-in for the IAIK RSA private key class, which cannot be had here: a PKCS#8 encoded RSA
 * key, read by the JDK's key factory.
 */
package iaik.security.rsa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class RSAPrivateKey implements java.security.interfaces.RSAPrivateKey {

	private RSAPrivateCrtKey key;

	public RSAPrivateKey(byte[] pkcs8) throws java.security.GeneralSecurityException {
		key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	public BigInteger getModulus() {
		return key.getModulus();
	}

	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	public BigInteger getPrivateExponent() {
		return key.getPrivateExponent();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
