/*
 * An Axis Service that builds an SZRSoapBindingStub for a given endpoint URL, bound to this
 * service.
 */
package at.gv.bmi.szr;

import java.net.URL;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Service;

public class SZRServiceLocator extends Service {

	public SZR getSZR(URL portAddress) throws ServiceException {
		return new SZRSoapBindingStub(portAddress, this);
	}
}
