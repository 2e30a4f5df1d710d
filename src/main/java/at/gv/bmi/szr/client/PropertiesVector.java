package at.gv.bmi.szr.client;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Properties whose keys may hold several values, kept in the order they were set.
 */
public class PropertiesVector {

	private Hashtable table = new Hashtable();

	public String getProperty(String key) {
		return getProperty(key, null);
	}

	public String getProperty(String key, String defaultValue) {
		Vector values = (Vector) table.get(key);
		return values == null ? defaultValue : (String) values.firstElement();
	}

	public String[] getAllProperties(String key) {
		Vector values = (Vector) table.get(key);
		return values == null ? new String[0] : (String[]) values.toArray(new String[values.size()]);
	}

	/** Adds a value to those already set for the key. */
	public void setProperty(String key, String value) {
		setProperty(key, value, false);
	}

	public void setProperty(String key, String value, boolean replace) {
		Vector values = (Vector) table.get(key);
		if (values == null || replace) {
			values = new Vector();
			table.put(key, values);
		}
		values.addElement(value);
	}

	public boolean containsKey(String key) {
		return table.containsKey(key);
	}
}
