/*
 * Holds one test case read by TestCasePool: its name, a PropertiesVector whose keys may hold
 * several values, the person sent to the service and RSA keys in the order added. getKeyArray
 * wraps each key in a new KeyValueType for getIdentityLink. toString gives the person's name for
 * result texts.
 */
package at.gv.bmi.szr.client;

import at.gv.bmi.szr.PersonInfoType;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.key.RSAKeyValueType;
import at.gv.bmi.szr.person.PersonNameType;

import java.util.Vector;

/**
 * One test case: its properties, the person and the RSA keys (RSAKeyValueType) it sends.
 */
public class TestCase {

	public PropertiesVector properties = new PropertiesVector();
	public PersonInfoType personInfo;
	private String name;
	private Vector rsaKeys = new Vector();

	public TestCase(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String[] getAllProperties(String key) {
		return properties.getAllProperties(key);
	}

	void addRSAKey(RSAKeyValueType key) {
		rsaKeys.addElement(key);
	}

	public RSAKeyValueType getFirstRSAKey() {
		// Gives null when the case has no rsakey, where firstElement on the empty Vector would
		// throw.
		return rsaKeys.isEmpty() ? null : (RSAKeyValueType) rsaKeys.firstElement();
	}

	public KeyValueType[] getKeyArray() {
		// The array length equals the key count, so a case without keys gives an empty array, not
		// null.
		KeyValueType[] keys = new KeyValueType[rsaKeys.size()];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = new KeyValueType();
			keys[i].setRSAKeyValue((RSAKeyValueType) rsaKeys.elementAt(i));
		}
		return keys;
	}

	public String toString() {
		// Relies on personInfo holding a person with a name; a missing given or family name prints
		// as null, e.g. "Max null".
		PersonNameType name = personInfo.getPerson().getName();
		return name.getGivenName() + " " + name.getFamilyName();
	}
}
