/*
 * Stand-in for the IAIK JCE provider, which cannot be had here. It offers the one cipher the
 * client asks it for, "RSA/ECB/OAEP" (OAEP with SHA-1 and MGF1), and hands the work on to the
 * JDK's RSA cipher.
 */
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.BadPaddingException;
import javax.crypto.ShortBufferException;

public class IAIK extends java.security.Provider {

	public IAIK() {
		super("IAIK", 1.0, "Stand-in for the IAIK provider (RSA/ECB/OAEP)");
		// This stub registers only this one cipher, while the IAIK provider offers many
		// algorithms, so any other lookup made against this provider fails here.
		put("Cipher.RSA/ECB/OAEP", OAEP.class.getName());
	}

	public static class OAEP extends CipherSpi {

		private Cipher cipher;

		public OAEP() throws Exception {
			cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		}

		protected void engineSetMode(String mode) {
		}

		protected void engineSetPadding(String padding) {
		}

		protected int engineGetBlockSize() {
			return cipher.getBlockSize();
		}

		protected int engineGetOutputSize(int inputLen) {
			return cipher.getOutputSize(inputLen);
		}

		protected byte[] engineGetIV() {
			return null;
		}

		protected AlgorithmParameters engineGetParameters() {
			return cipher.getParameters();
		}

		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			cipher.init(opmode, key, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, key, params, random);
		}

		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
			cipher.init(opmode, key, params, random);
		}

		protected byte[] engineUpdate(byte[] input, int offset, int len) {
			return cipher.update(input, offset, len);
		}

		protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException {
			return cipher.update(input, offset, len, output, outOffset);
		}

		protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, len);
		}

		protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			return cipher.doFinal(input, offset, len, output, outOffset);
		}
	}
}
