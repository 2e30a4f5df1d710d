/*
 * Holds a person's given and family name; TestCase.toString joins them with one space, e.g. Max
 * Mustermann.
 */
package at.gv.bmi.szr.person;

public class PersonNameType {
	private String givenName;
	private String familyName;

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
}
