/*
 * Carries the identity link that getIdentityLink returns, as one DOM Element assertion.
 */
package at.gv.bmi.szr;

public class IdentityLinkType {
	private org.w3c.dom.Element assertion;

	public org.w3c.dom.Element getAssertion() {
		return assertion;
	}

	public void setAssertion(org.w3c.dom.Element assertion) {
		this.assertion = assertion;
	}
}
