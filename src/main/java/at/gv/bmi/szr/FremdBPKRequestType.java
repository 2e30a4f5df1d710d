/*
 * Names one target of a FremdBPK request as a VKZ and a bereichsKennung string; basiszahlZuBPK and
 * transformBPK take arrays of these.
 */
package at.gv.bmi.szr;

public class FremdBPKRequestType {
	private String VKZ;
	private String bereichsKennung;

	public String getVKZ() {
		return VKZ;
	}

	public void setVKZ(String VKZ) {
		this.VKZ = VKZ;
	}

	public String getBereichsKennung() {
		return bereichsKennung;
	}

	public void setBereichsKennung(String bereichsKennung) {
		this.bereichsKennung = bereichsKennung;
	}
}
