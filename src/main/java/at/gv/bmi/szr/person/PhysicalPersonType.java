/*
 * Describes one natural person by identification, name and date of birth. The date stays a plain
 * string such as 1960-04-15 and is neither parsed nor checked. PersonInfoType carries it to the
 * service.
 */
package at.gv.bmi.szr.person;

public class PhysicalPersonType {
	private IdentificationType identification;
	private PersonNameType name;
	private String dateOfBirth;

	public IdentificationType getIdentification() {
		return identification;
	}

	public void setIdentification(IdentificationType identification) {
		this.identification = identification;
	}

	public PersonNameType getName() {
		return name;
	}

	public void setName(PersonNameType name) {
		this.name = name;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}
}
