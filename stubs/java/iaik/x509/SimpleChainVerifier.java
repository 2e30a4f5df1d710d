/*
 * Stand-in for the IAIK chain verifier, which cannot be had here: each certificate must be within
 * its validity and signed by the next one, and the last one must be trusted.
 */
package iaik.x509;

import java.security.cert.CertificateException;
import java.util.Vector;

public class SimpleChainVerifier {

	private Vector trusted = new Vector();

	public void addTrustedCertificate(X509Certificate cert) {
		trusted.addElement(cert.cert);
	}

	public boolean verifyChain(X509Certificate[] chain) throws Exception {
		for (int i = 0; i < chain.length; i++) {
			chain[i].cert.checkValidity();
			chain[i].cert.verify(chain[Math.min(i + 1, chain.length - 1)].getPublicKey());
		}
		if (!trusted.contains(chain[chain.length - 1].cert))
			throw new CertificateException("Certificate chain does not end with a trusted certificate");
		return true;
	}
}
