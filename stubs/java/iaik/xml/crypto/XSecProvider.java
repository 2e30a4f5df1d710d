/*
 * Stand-in for the IAIK XML security provider, which cannot be had here. The client registers it;
 * the XML signature work is done by the JDK and Santuario, so it offers nothing.
 */
package iaik.xml.crypto;

public class XSecProvider extends java.security.Provider {

	public XSecProvider() {
		super("XSECT", 1.0, "Stand-in for the IAIK XML security provider");
	}
}
