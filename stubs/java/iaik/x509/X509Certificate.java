/*
 * Stand-in for the IAIK X.509 certificate class, which cannot be had here: a certificate read by
 * the JDK, whose subject and issuer names read in the IAIK form, e.g.
 * "EMAIL=...,serialNumber=...,CN=...,OU=...,O=...,C=AT".
 */
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * The IAIK class extends java.security.cert.X509Certificate; this stub does not, and only wraps
 * one, offering just subject, issuer and public key.
 */
public class X509Certificate {

	private static final Map KEYWORDS = new HashMap();
	static {
		KEYWORDS.put("1.2.840.113549.1.9.1", "EMAIL");
		KEYWORDS.put("2.5.4.5", "serialNumber");
	}

	java.security.cert.X509Certificate cert;

	public X509Certificate(byte[] encoded) throws CertificateException {
		this(new ByteArrayInputStream(encoded));
	}

	public X509Certificate(InputStream in) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	public Principal getSubjectDN() {
		return new Name(cert.getSubjectX500Principal());
	}

	public Principal getIssuerDN() {
		return new Name(cert.getIssuerX500Principal());
	}

	public PublicKey getPublicKey() {
		return cert.getPublicKey();
	}

	private static class Name implements Principal {

		private String name;

		Name(X500Principal principal) {
			name = principal.getName(X500Principal.RFC2253, KEYWORDS);
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}

		public boolean equals(Object o) {
			return o instanceof Name && name.equals(((Name) o).name);
		}

		public int hashCode() {
			return name.hashCode();
		}
	}
}
