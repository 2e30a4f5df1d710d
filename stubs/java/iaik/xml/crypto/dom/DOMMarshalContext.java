/*
 * Stand-in for the IAIK DOM marshal context, which cannot be had here: it carries the caller's
 * XML crypto context to the Manifest.
 */
package iaik.xml.crypto.dom;

import javax.xml.crypto.XMLCryptoContext;

public class DOMMarshalContext {

	private XMLCryptoContext context;

	public DOMMarshalContext(XMLCryptoContext context) {
		this.context = context;
	}

	public XMLCryptoContext getContext() {
		return context;
	}
}
