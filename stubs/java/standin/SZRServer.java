/*
 * Stand-in for the SZR server, which cannot be had here: an Axis SimpleAxisServer serving
 * SZRStandIn as /axis/services/SZR (test signer) and /axis/services/SZRProd (production signer),
 * on http port 18081 and on https port 18443, where a client certificate is required. Start it
 * from the project root.
 */
package standin;

import at.gv.bmi.szr.SZRSoapBindingStub;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.Constants;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class SZRServer {

	public static void main(String[] args) throws Exception {
		SimpleProvider config = new SimpleProvider();
		deploy(config, "SZR");
		deploy(config, "SZRProd");
		start(config, new ServerSocket(18081));

		char[] password = "changeit".toCharArray();
		KeyStore tls = KeyStore.getInstance("JKS");
		tls.load(new FileInputStream("stubs/tls.jks"), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(tls, password);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(tls);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket socket = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(18443);
		socket.setNeedClientAuth(true);
		start(config, socket);
		System.out.println("SZR-Stand-in bereit: http://localhost:18081/axis/services/SZR, https://localhost:18443/axis/services/SZR");
	}

	private static void deploy(SimpleProvider config, String name) {
		// Calls without the PVP header are refused.
		BasicHandler pvpCheck = new BasicHandler() {
			public void invoke(MessageContext context) throws AxisFault {
				if (context.getRequestMessage().getSOAPEnvelope().getHeaderByName(SZRSoapBindingStub.NAMESPACE, "pvpToken") == null)
					throw new AxisFault("PVP-Header (pvpToken) fehlt");
			}
		};
		SOAPService service = new SOAPService(pvpCheck, new RPCProvider(), null);
		service.setOption("className", SZRStandIn.class.getName());
		service.setOption("allowedMethods", "*");
		// Not pretty printed, so the signed identity link arrives as it was signed.
		service.setOption(AxisEngine.PROP_DISABLE_PRETTY_XML, Boolean.TRUE);
		SZRSoapBindingStub.registerTypeMappings(service.getTypeMappingRegistry().getOrMakeTypeMapping(Constants.URI_DEFAULT_SOAP_ENC));
		config.deployService(name, service);
	}

	private static void start(SimpleProvider config, ServerSocket socket) throws Exception {
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(config);
		server.setServerSocket(socket);
		server.start(false);
	}
}
