/*
 * Holds the result of basiszahlZuBPK: one BPK string plus an array of FremdBPKType entries, set
 * through its setters.
 */
package at.gv.bmi.szr;

public class BasiszahlZuBPKReturnType {
	private String BPK;
	private FremdBPKType[] fremdBPKs;

	public String getBPK() {
		return BPK;
	}

	public void setBPK(String BPK) {
		this.BPK = BPK;
	}

	public FremdBPKType[] getFremdBPKs() {
		return fremdBPKs;
	}

	public void setFremdBPKs(FremdBPKType[] fremdBPKs) {
		this.fremdBPKs = fremdBPKs;
	}
}
