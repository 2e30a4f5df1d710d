/*
 * Stand-in for the IAIK Manifest class, which cannot be had here: a ds:Manifest element whose
 * references are read by Santuario and validate against the caller's context.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMMarshalContext;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Manifest;

import org.apache.jcp.xml.dsig.internal.dom.DOMManifest;
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManifestImpl implements Manifest {

	private Manifest manifest;

	public ManifestImpl(DOMMarshalContext context, Node manifestNode) throws MarshalException {
		manifest = new DOMManifest((Element) manifestNode, context.getContext(), new XMLDSigRI());
	}

	public String getId() {
		return manifest.getId();
	}

	public List getReferences() {
		return manifest.getReferences();
	}

	public boolean isFeatureSupported(String feature) {
		return manifest.isFeatureSupported(feature);
	}
}
