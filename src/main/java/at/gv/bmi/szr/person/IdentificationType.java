/*
 * Holds a person's identification as type and value strings; TestCasePool leaves either null when
 * its attribute is missing.
 */
package at.gv.bmi.szr.person;

public class IdentificationType {
	private String value;
	private String type;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
