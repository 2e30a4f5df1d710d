/*
 * Reads test cases from XML and groups them by their operation attribute, keeping document order
 * within each group. Each testcase element yields a TestCase holding its property values and a
 * PersonInfoType built from the attributes of its first person element. It also gets one
 * RSAKeyValueType per rsakey element. Loading more than once appends to the same groups. Static
 * helpers make a fresh RSA private key and convert between bytes and Base64.
 */
package at.gv.bmi.szr.client;

import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.key.RSAKeyValueType;
import at.gv.bmi.szr.person.IdentificationType;
import at.gv.bmi.szr.person.PersonNameType;
import at.gv.bmi.szr.person.PhysicalPersonType;

import iaik.security.rsa.RSAPrivateKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.encoding.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test cases per operation, read from an XML file of &lt;testcase name=".." operation=".."&gt;
 * elements, each with &lt;property name=".."&gt; values, one &lt;person&gt; and optional &lt;rsakey&gt;s.
 */
public class TestCasePool {

	/**
	 * Class-path resource read by loadDefaults, looked up from the class-path root.
	 */
	private static final String DEFAULTS = "standard-test.xml";

	/**
	 * Maps each operation name to a Vector of its TestCases in load order.
	 */
	private Hashtable operations = new Hashtable();

	/** Reads the file, or the class-path resource of that name where no such file exists. */
	public void load(String file) throws Exception {
		// An existing file wins; otherwise the name is looked up as a root resource, e.g.
		// cases.xml becomes /cases.xml.
		InputStream in = new File(file).exists() ? new FileInputStream(file) : TestCasePool.class.getResourceAsStream("/" + file);
		// getResourceAsStream gives null when no such resource exists, reported here as
		// FileNotFoundException.
		if (in == null)
			throw new FileNotFoundException("Testfalldatei " + file + " nicht gefunden");
		load(in);
	}

	public void loadDefaults() throws Exception {
		load(TestCasePool.class.getResourceAsStream("/" + DEFAULTS));
	}

	private void load(InputStream in) throws Exception {
		// getElementsByTagName searches the whole document, so testcase elements count at any
		// depth, in document order.
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("testcase");
		in.close();
		for (int i = 0; i < nl.getLength(); i++) {
			Element tcElement = (Element) nl.item(i);
			TestCase tc = new TestCase(tcElement.getAttribute("name"));

			// Also searches at any depth below the testcase; a repeated property name adds a
			// further value, which getAllProperties returns in order.
			NodeList props = tcElement.getElementsByTagName("property");
			for (int j = 0; j < props.getLength(); j++) {
				Element prop = (Element) props.item(j);
				// Text content is trimmed, so line breaks and spaces around the value in the file
				// are dropped.
				tc.properties.setProperty(prop.getAttribute("name"), prop.getTextContent().trim());
			}

			// Only the first person element counts; attributes missing on it become null through
			// attribute().
			Element person = (Element) tcElement.getElementsByTagName("person").item(0);
			PersonNameType name = new PersonNameType();
			name.setGivenName(attribute(person, "givenName"));
			name.setFamilyName(attribute(person, "familyName"));
			IdentificationType id = new IdentificationType();
			id.setType(attribute(person, "idType"));
			id.setValue(attribute(person, "idValue"));
			PhysicalPersonType physical = new PhysicalPersonType();
			physical.setName(name);
			physical.setIdentification(id);
			physical.setDateOfBirth(attribute(person, "dateOfBirth"));
			tc.personInfo = new PersonInfoType();
			tc.personInfo.setPerson(physical);

			// Keys are added in document order, so getFirstRSAKey returns the first rsakey element
			// of the case.
			NodeList keys = tcElement.getElementsByTagName("rsakey");
			for (int j = 0; j < keys.getLength(); j++) {
				RSAKeyValueType key = new RSAKeyValueType();
				key.setModulus(attribute((Element) keys.item(j), "modulus"));
				key.setExponent(attribute((Element) keys.item(j), "exponent"));
				tc.addRSAKey(key);
			}

			// getAttribute gives the empty string when operation is absent, so such cases are
			// grouped under "".
			String operation = tcElement.getAttribute("operation");
			if (!operations.containsKey(operation))
				operations.put(operation, new Vector());
			((Vector) operations.get(operation)).addElement(tc);
		}
	}

	private static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		// DOM gives "" both for an absent and for an empty attribute; both become null here, so
		// the bean field stays unset.
		return value.length() == 0 ? null : value;
	}

	public Iterator getTestCases(String operation) {
		Vector tcs = (Vector) operations.get(operation);
		// An unknown operation gives an empty iterator instead of null.
		return tcs == null ? new Vector().iterator() : tcs.iterator();
	}

	public TestCase getTestCase(String operation, int index) {
		// Unlike getTestCases, an unknown operation ends in a NullPointerException and an index
		// out of range in ArrayIndexOutOfBoundsException.
		return (TestCase) ((Vector) operations.get(operation)).elementAt(index);
	}

	public static RSAPrivateKey sampleRSA() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// Generates a new 1024-bit pair on every call; only the PKCS#8 encoding of the private
			// half is kept and wrapped again as RSAPrivateKey.
			kpg.initialize(1024);
			return new RSAPrivateKey(kpg.generateKeyPair().getPrivate().getEncoded());
		} catch (Exception e) {
			// Checked failures become an unchecked RuntimeException carrying only the toString
			// text, not the original exception as cause.
			throw new RuntimeException(e.toString());
		}
	}

	public static String toBase64(byte[] data) {
		return Base64.encode(data);
	}

	/** Decodes Base64; line breaks and other characters outside the alphabet are skipped. */
	public static byte[] toByteArray(String base64) {
		return Base64.decode(base64);
	}
}
