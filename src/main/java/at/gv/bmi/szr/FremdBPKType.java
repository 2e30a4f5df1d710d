/*
 * Pairs one returned fremdBPK string with its bereichsKennung; transformBPK returns arrays of
 * these, and BasiszahlZuBPKReturnType carries them too.
 */
package at.gv.bmi.szr;

public class FremdBPKType {
	private String bereichsKennung;
	private String fremdBPK;

	public String getBereichsKennung() {
		return bereichsKennung;
	}

	public void setBereichsKennung(String bereichsKennung) {
		this.bereichsKennung = bereichsKennung;
	}

	public String getFremdBPK() {
		return fremdBPK;
	}

	public void setFremdBPK(String fremdBPK) {
		this.fremdBPK = fremdBPK;
	}
}
