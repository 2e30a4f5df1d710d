/*
 * Stand-in for the SZR service, which cannot be had here. Every answer is computed from the call
 * and the register stubs/register.txt (Basiszahl;Stammzahl;Vorname;Familienname;Geburtsdatum):
 * bPK = Base64(SHA-1(Stammzahl + "+" + Bereich)); a Fremd-bPK is the target's bPK encrypted
 * (RSA/OAEP) for the target certificate in stubs/standin.jks, whose alias is the last two
 * characters of the target; an identity link is signed with the key "test", or "prod" for the
 * service SZRProd.
 */
package standin;

import at.gv.bmi.szr.BasiszahlZuBPKReturnType;
import at.gv.bmi.szr.FremdBPKRequestType;
import at.gv.bmi.szr.FremdBPKType;
import at.gv.bmi.szr.IdentityLinkType;
import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.SZR;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.person.IdentificationType;
import at.gv.bmi.szr.person.PhysicalPersonType;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.encoding.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SZRStandIn implements SZR {

	private static final String PERSONDATA = "http://reference.e-government.gv.at/namespace/persondata/20020228#";
	private static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

	public String getVersion(String in) {
		return "1.3";
	}

	public String getBPK(PersonInfoType personInfo, String bereich) throws RemoteException {
		return bpk(find(personInfo)[1], bereich);
	}

	public String BPKzuBasiszahl(String bereich, String bpk, String[] basiszahlen) throws RemoteException {
		List candidates = Arrays.asList(basiszahlen);
		Vector register = register();
		for (int i = 0; i < register.size(); i++) {
			String[] person = (String[]) register.elementAt(i);
			if (candidates.contains(person[0]) && bpk(person[1], bereich).equals(bpk))
				return person[0];
		}
		throw new AxisFault("Keine der Basiszahlen gehört zur BPK " + bpk);
	}

	public BasiszahlZuBPKReturnType basiszahlZuBPK(String basiszahl, String bereich, FremdBPKRequestType[] targets) throws RemoteException {
		Vector register = register();
		for (int i = 0; i < register.size(); i++) {
			String[] person = (String[]) register.elementAt(i);
			if (person[0].equals(basiszahl)) {
				BasiszahlZuBPKReturnType result = new BasiszahlZuBPKReturnType();
				result.setBPK(bpk(person[1], bereich));
				result.setFremdBPKs(fremdBPKs(person[1], targets));
				return result;
			}
		}
		throw new AxisFault("Basiszahl " + basiszahl + " nicht gefunden");
	}

	public FremdBPKType[] transformBPK(PersonInfoType personInfo, String bpk, String bereich, String begruendung, FremdBPKRequestType[] targets) throws RemoteException {
		String stammzahl = find(personInfo)[1];
		if (!bpk(stammzahl, bereich).equals(bpk))
			throw new AxisFault("BPK " + bpk + " gehört nicht zur Person im Bereich " + bereich);
		return fremdBPKs(stammzahl, targets);
	}

	public IdentityLinkType getIdentityLink(PersonInfoType personInfo, KeyValueType[] keys) throws RemoteException {
		String[] person = find(personInfo);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Document doc = dbf.newDocumentBuilder().newDocument();
			Element assertion = add(doc, SAML, "saml:Assertion", null);
			assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:saml", SAML);
			assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:pr", PERSONDATA);
			assertion.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dsig", XMLSignature.XMLNS);
			Element pr = add(assertion, PERSONDATA, "pr:Person", null);
			Element id = add(pr, PERSONDATA, "pr:Identification", null);
			add(id, PERSONDATA, "pr:Value", person[1]);
			add(id, PERSONDATA, "pr:Type", "urn:publicid:gv.at:baseid");
			Element name = add(pr, PERSONDATA, "pr:Name", null);
			add(name, PERSONDATA, "pr:GivenName", person[2]);
			add(name, PERSONDATA, "pr:FamilyName", person[3]);
			add(pr, PERSONDATA, "pr:DateOfBirth", person[4]);
			for (int i = 0; keys != null && i < keys.length; i++) {
				Element attribute = add(assertion, SAML, "saml:Attribute", null);
				attribute.setAttribute("AttributeName", "CitizenPublicKey");
				Element rsa = add(attribute, XMLSignature.XMLNS, "dsig:RSAKeyValue", null);
				add(rsa, XMLSignature.XMLNS, "dsig:Modulus", keys[i].getRSAKeyValue().getModulus());
				add(rsa, XMLSignature.XMLNS, "dsig:Exponent", keys[i].getRSAKeyValue().getExponent());
			}

			String alias = MessageContext.getCurrentContext().getTargetService().endsWith("Prod") ? "prod" : "test";
			KeyStore ks = keyStore();
			sign(assertion, (PrivateKey) ks.getKey(alias, "changeit".toCharArray()), (X509Certificate) ks.getCertificate(alias));
			IdentityLinkType result = new IdentityLinkType();
			result.setAssertion(assertion);
			return result;
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * Signs the element enveloped (RSA-SHA256, SHA-256, exclusive C14N); the second reference
	 * points at a Manifest whose reference covers the document without the signature.
	 */
	public static void sign(Element element, PrivateKey key, X509Certificate cert) throws Exception {
		XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
		DigestMethod sha256 = f.newDigestMethod(DigestMethod.SHA256, null);
		List transforms = Arrays.asList(new Transform[] { f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null) });
		Manifest manifest = f.newManifest(Collections.singletonList(f.newReference("", sha256, transforms, null, null)), "manifest");
		List references = Arrays.asList(new Reference[] { f.newReference("", sha256, transforms, null, null), f.newReference("#manifest", sha256, null, Manifest.TYPE, null) });
		SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), references);
		KeyInfoFactory kif = f.getKeyInfoFactory();
		List objects = Collections.singletonList(f.newXMLObject(Collections.singletonList(manifest), null, null, null));
		XMLSignature signature = f.newXMLSignature(si, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(cert)))), objects, null, null);
		DOMSignContext context = new DOMSignContext(key, element);
		context.putNamespacePrefix(XMLSignature.XMLNS, "dsig");
		signature.sign(context);
	}

	private static Element add(Node parent, String namespace, String name, String text) {
		Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
		Element element = doc.createElementNS(namespace, name);
		if (text != null)
			element.appendChild(doc.createTextNode(text));
		parent.appendChild(element);
		return element;
	}

	private FremdBPKType[] fremdBPKs(String stammzahl, FremdBPKRequestType[] targets) throws RemoteException {
		FremdBPKType[] result = new FremdBPKType[targets == null ? 0 : targets.length];
		KeyStore ks = keyStore();
		for (int i = 0; i < result.length; i++) {
			String bereich = targets[i].getBereichsKennung();
			try {
				Certificate cert = ks.getCertificate(bereich.substring(bereich.length() - 2));
				if (cert == null)
					throw new AxisFault("Kein Schlüssel für " + bereich);
				Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
				result[i] = new FremdBPKType();
				result[i].setBereichsKennung(bereich);
				result[i].setFremdBPK(Base64.encode(cipher.doFinal(bpk(stammzahl, bereich).getBytes("UTF-8"))));
			} catch (Exception e) {
				throw AxisFault.makeFault(e);
			}
		}
		return result;
	}

	/** By identification (type = Bereich, value = bPK) where a value is given, else by name and date of birth. */
	private String[] find(PersonInfoType personInfo) throws RemoteException {
		PhysicalPersonType p = personInfo.getPerson();
		IdentificationType id = p.getIdentification();
		Vector register = register();
		for (int i = 0; i < register.size(); i++) {
			String[] person = (String[]) register.elementAt(i);
			if (id != null && id.getValue() != null ? id.getValue().equals(bpk(person[1], id.getType()))
					: person[2].equals(p.getName().getGivenName()) && person[3].equals(p.getName().getFamilyName()) && person[4].equals(p.getDateOfBirth()))
				return person;
		}
		throw new AxisFault("Person nicht gefunden");
	}

	private static String bpk(String stammzahl, String bereich) throws RemoteException {
		try {
			return Base64.encode(MessageDigest.getInstance("SHA-1").digest((stammzahl + "+" + bereich).getBytes("UTF-8")));
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	private static Vector register() throws RemoteException {
		Vector register = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader("stubs/register.txt"));
			for (String line = in.readLine(); line != null; line = in.readLine())
				if (!line.startsWith("#"))
					register.addElement(line.split(";"));
			in.close();
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
		return register;
	}

	private static KeyStore keyStore() throws RemoteException {
		try {
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(new FileInputStream("stubs/standin.jks"), "changeit".toCharArray());
			return ks;
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}
}
