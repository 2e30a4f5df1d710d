/*
 * Implements the SZR operations as Axis SOAP calls against one endpoint. Each public operation
 * packs its arguments into an Object array and hands them to invoke. invoke creates a fresh Call
 * and points it at the cached endpoint and at the operation name in the urn:SZRServices namespace.
 * It registers the bean mappings and the headers held by the stub, then converts the answer to the
 * expected return type. The PVP header built by setPVPFile is kept on the stub and attached to
 * every later call, so setPVPFile must run before the calls that need it.
 */
package at.gv.bmi.szr;

import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.key.RSAKeyValueType;
import at.gv.bmi.szr.person.IdentificationType;
import at.gv.bmi.szr.person.PersonNameType;
import at.gv.bmi.szr.person.PhysicalPersonType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.utils.JavaUtils;

public class SZRSoapBindingStub extends Stub implements SZR {

	public static final String NAMESPACE = "urn:SZRServices";

	/**
	 * The bean classes sent over the wire; registerTypeMappings maps each one, so a bean type left
	 * out here gets no mapping on any call.
	 */
	private static final Class[] BEANS = { PersonInfoType.class, PhysicalPersonType.class, PersonNameType.class, IdentificationType.class, KeyValueType.class, RSAKeyValueType.class, FremdBPKRequestType.class,
			FremdBPKType.class, BasiszahlZuBPKReturnType.class, IdentityLinkType.class };

	/**
	 * Only stores the endpoint and the service; nothing is contacted until an operation is
	 * invoked.
	 */
	public SZRSoapBindingStub(URL endpointURL, Service service) {
		this.cachedEndpoint = endpointURL;
		this.service = service;
	}

	/**
	 * Registers the bean mappings of the service types; the client and the server use the same.
	 */
	public static void registerTypeMappings(TypeMapping tm) {
		for (int i = 0; i < BEANS.length; i++) {
			String name = BEANS[i].getName();
			// The text after the last dot is the simple class name, e.g.
			// at.gv.bmi.szr.key.RSAKeyValueType becomes RSAKeyValueType, qualified by NAMESPACE.
			QName qname = new QName(NAMESPACE, name.substring(name.lastIndexOf('.') + 1));
			tm.register(BEANS[i], qname, new BeanSerializerFactory(BEANS[i], qname), new BeanDeserializerFactory(BEANS[i], qname));
		}
	}

	/**
	 * Reads the PVP attributes (java.util.Properties XML) and sends them with every call as
	 * SOAP header "pvpToken".
	 */
	public void setPVPFile(float version, File pvpFile) throws ServiceException {
		Properties pvp = new Properties();
		try {
			InputStream in = new FileInputStream(pvpFile);
			// loadFromXML expects the java.util.Properties XML format; an unreadable or malformed
			// file ends in the catch below.
			pvp.loadFromXML(in);
			in.close();
			SOAPHeaderElement header = new SOAPHeaderElement(NAMESPACE, "pvpToken");
			// The float is written through String.valueOf, e.g. 1.8f gives the attribute value
			// "1.8".
			header.setAttribute("version", String.valueOf(version));
			for (Iterator it = pvp.keySet().iterator(); it.hasNext();) {
				String key = (String) it.next();
				// Each property becomes one child element named by its key, with its value as
				// text; the order follows the Properties key set, not the file.
				header.addChildElement(key).addTextNode(pvp.getProperty(key));
			}
			setHeader(header);
		} catch (Exception e) {
			// Every failure, from a missing file to a bad header element, is wrapped in one
			// ServiceException naming the file.
			throw new ServiceException("PVP-Datei " + pvpFile + " konnte nicht gelesen werden", e);
		}
	}

	private Object invoke(String operation, Class returnClass, Object[] args) throws RemoteException {
		try {
			// Each invocation builds its own Call, so the endpoint, operation name, mappings and
			// headers are set again every time.
			Call call = _createCall();
			call.setTargetEndpointAddress(cachedEndpoint);
			call.setOperationName(new QName(NAMESPACE, operation));
			// Registered before invoking so that the bean arguments and results are mapped to
			// their urn:SZRServices names on this call.
			registerTypeMappings(call.getTypeMapping());
			setRequestHeaders(call);
			// JavaUtils.convert adapts the deserialized answer to returnClass, e.g. an array
			// answer into the FremdBPKType[] that transformBPK casts to.
			return JavaUtils.convert(call.invoke(args), returnClass);
		} catch (ServiceException e) {
			// A ServiceException from creating the Call becomes a RemoteException, the only
			// checked exception the SZR methods declare; a RemoteException from call.invoke passes
			// through unchanged.
			throw new RemoteException(e.getMessage(), e);
		}
	}

	public String getVersion(String in) throws RemoteException {
		return (String) invoke("getVersion", String.class, new Object[] { in });
	}

	public String getBPK(PersonInfoType personInfo, String bereichsKennung) throws RemoteException {
		return (String) invoke("getBPK", String.class, new Object[] { personInfo, bereichsKennung });
	}

	public IdentityLinkType getIdentityLink(PersonInfoType personInfo, KeyValueType[] keyValue) throws RemoteException {
		return (IdentityLinkType) invoke("getIdentityLink", IdentityLinkType.class, new Object[] { personInfo, keyValue });
	}

	public String BPKzuBasiszahl(String bereich, String BPK, String[] basiszahl) throws RemoteException {
		return (String) invoke("BPKzuBasiszahl", String.class, new Object[] { bereich, BPK, basiszahl });
	}

	public BasiszahlZuBPKReturnType basiszahlZuBPK(String basiszahl, String bereich, FremdBPKRequestType[] fremdBPKTargets) throws RemoteException {
		return (BasiszahlZuBPKReturnType) invoke("basiszahlZuBPK", BasiszahlZuBPKReturnType.class, new Object[] { basiszahl, bereich, fremdBPKTargets });
	}

	public FremdBPKType[] transformBPK(PersonInfoType personInfo, String inputBPK, String inputBereichsKennung, String begruendung, FremdBPKRequestType[] target) throws RemoteException {
		// The array class is passed as returnClass so that the converted answer fits the
		// FremdBPKType[] cast.
		return (FremdBPKType[]) invoke("transformBPK", FremdBPKType[].class, new Object[] { personInfo, inputBPK, inputBereichsKennung, begruendung, target });
	}
}
