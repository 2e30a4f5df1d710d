/*
 * Runs a command-line test client against an SZR SOAP service: the first argument picks an
 * operation mode, and later dash-prefixed arguments become options stored in params. main installs
 * security providers and SSL system properties, connects through initConnection (except for
 * -verify), loads a TestCasePool and hands each case of the chosen operation to
 * processSingleTestCase, which dispatches to one process* method per operation. Those methods call
 * the shared stub, so initConnection must have run first. They decrypt returned foreign BPKs with
 * keys from a JKS keystore and check returned identity links with verifyPersbin. The stub,
 * urlToUse, params and validationCertPath fields carry state between these calls.
 */
package at.gv.bmi.szr.client;

import at.gv.bmi.szr.BasiszahlZuBPKReturnType;
import at.gv.bmi.szr.FremdBPKRequestType;
import at.gv.bmi.szr.FremdBPKType;
import at.gv.bmi.szr.IdentityLinkType;
import at.gv.bmi.szr.SZR;
import at.gv.bmi.szr.SZRServiceLocator;
import at.gv.bmi.szr.SZRSoapBindingStub;
import at.gv.bmi.szr.key.KeyValueType;
import at.gv.bmi.szr.key.RSAKeyValueType;
import at.gv.bmi.szr.person.IdentificationType;

import iaik.security.provider.IAIK;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.SimpleChainVerifier;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMMarshalContext;
import iaik.xml.crypto.dsig.ManifestImpl;
// The JDK's factory type: getInstance("DOM") answers with the built-in provider, not an IAIK one.
import javax.xml.crypto.dsig.XMLSignatureFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SZRAxisClient {

	/**
	 * Set together with stub by initConnection; a non-null locator marks an established connection
	 * for the early-return check there.
	 */
	private SZRServiceLocator locator;

	/**
	 * Recognised option keys; an argument "-" + key + value stores value under key. Where several
	 * keys are prefixes of one argument, parseParams picks the longest.
	 */
	private final String[] paramKeys = { "bereich", "p", "z", "tb", "d", "u", "ks", "kp", "ts", "pvp", "pvpver", "version", "prod" };
	/**
	 * Option values parsed from the command line; these override test-case properties where both
	 * exist (tb, bereich, p).
	 */
	private PropertiesVector params;
	/**
	 * Service proxy used by every process* method except processVerify and verifyPersbin; it stays
	 * null until initConnection succeeds.
	 */
	private SZR stub;
	/**
	 * Directory for the keystore and chain certificates; null or blank means "keys". verifyPersbin
	 * prefixes it directly to file names, so there it needs its own trailing separator, while
	 * getPrivateKey adds "/" itself.
	 */
	private String validationCertPath = null;

	/**
	 * Client version compared field by field with the server's reply in initConnection.
	 */
	private static final String VERSION = "1.3";
	private static final String BUILD = "3.7.1";
	private static final String PERSONRECORD_NAMESPACE = "http://reference.e-government.gv.at/namespace/persondata/20020228#";
	/**
	 * Holds the raw -u value in main and, after initConnection, the resolved URL it connected to.
	 */
	private String urlToUse = null;

	private static Logger logger = Logger.getLogger(SZRAxisClient.class);

	public SZRAxisClient() {
		params = new PropertiesVector();
	}

	public SZRAxisClient(String[] args) {
		this();
		parseParams(args);
	}

	/**
	 * Order matters: providers and SSL system properties are set before the client connects, and
	 * the connection is made before test cases run. Each failure during setup is logged and ends
	 * main early.
	 */
	public static void main(String[] args) {
        DOMConfigurator.configure("log4j.config");
        
		// With no arguments, prints readme.txt as usage; readLine drops line breaks, so the lines
		// are logged joined together.
		if (args.length == 0) {
			try {
				BufferedReader br = new BufferedReader(new FileReader("readme.txt"));
				StringBuffer usage = new StringBuffer();
				while (br.ready())
					usage.append(br.readLine());
				br.close();
				logger.info(usage);
			} catch (IOException e) {
				logger.info("Parameter: -bpk | -transform | -sign | -verify | -wbpk | -test");
			}

			return;
		}

		logger.info("============================================================");

		boolean produktiv = false;
		try {
			// Loads the SSL provider by name via reflection; if the class is absent, main logs the
			// error and stops before any connection.
			Provider provider = (Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance();
			Security.addProvider(provider);
			System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		} catch (Exception e1) {
			logger.error("An exception occured during initialization of the security environment", e1);
			return;
		}

		Security.addProvider(new IAIK());
		Security.addProvider(new XSecProvider());

		SZRAxisClient client = new SZRAxisClient(args);
		// The -u option (e.g. "-uszr.test") replaces the URL; without it urlToUse stays null.
		client.urlToUse = client.params.getProperty("u", client.urlToUse);
		String keyStore = client.params.getProperty("ks");
		String keyStorePw = client.params.getProperty("kp", "changeit");
		String trustStore = client.params.getProperty("ts");
		// Checked on the raw -u value before solveURL, so only bundle keys such as "szr.prod.x"
		// mark production; a full http URL gives false. An explicit -prod value then overrides:
		// "-prodtrue" forces true, and any other text yields false through Boolean.valueOf.
		produktiv = client.urlToUse != null && (client.urlToUse.startsWith("szr.prod.") || client.urlToUse.startsWith("sz2.prod."));
		produktiv = Boolean.valueOf(client.params.getProperty("prod", String.valueOf(produktiv))).booleanValue();

		// The keystore password defaults to "changeit" when -kp is missing, but both properties
		// are set only if -ks was given.
		if (keyStore != null) {
			System.setProperty("javax.net.ssl.keyStore", keyStore);
			System.setProperty("javax.net.ssl.keyStorePassword", keyStorePw);
		}

		if (trustStore != null) {
			System.setProperty("javax.net.ssl.trustStore", trustStore);
		}


		// -verify only reads local files, so it skips the connection and the version check.
		if (!args[0].equals("-verify")) {
			try {
				logger.info("URL: " + client.urlToUse);
				// A non-numeric -pvpver value throws here and lands in the catch, aborting main.
				float pvpVersion = Float.parseFloat(client.params.getProperty("pvpver", "1.8"));
				File pvpPropertiesFile = new File(client.params.getProperty("pvp", "pvp.1_8.xml"));
				boolean checkversion = Boolean.valueOf(client.params.getProperty("version", "true")).booleanValue();
				client.initConnection(client.urlToUse, pvpVersion, pvpPropertiesFile, checkversion);
			} catch (Exception e) {
				logger.error("\n\nAxisClient konnte nicht initialisiert werden:", e);
				return;
			}
		}

		try {
			TestCasePool testcases = new TestCasePool();

			// -test always reads standard-test.xml; the other modes use -d, or the built-in
			// defaults when -d is absent.
			String testCaseFile = args[0].equals("-test") ? "standard-test.xml" : client.params.getProperty("d");
			if (testCaseFile == null) {
				testcases.loadDefaults();
				logger.info("Testfälle: default");
			} else {
				testcases.load(testCaseFile);
				logger.info("Testfälle aus folgender Datei gelesen: " + testCaseFile);
			}

			if (args[0].equals("-test")) {
				client.iterateTestCases(testcases, "BPKZUBASISZAHL", produktiv);
				client.iterateTestCases(testcases, "BASISZAHLZUBPK", produktiv);
				client.iterateTestCases(testcases, "GETBPK", produktiv);
				client.iterateTestCases(testcases, "GETIDENTITYLINK", produktiv);
				client.iterateTestCases(testcases, "TRANSFORMBPK", produktiv);
			} else if (args[0].equals("-bpk")) {
				client.iterateTestCases(testcases, "GETBPK", produktiv);
			} else if (args[0].equals("-transform")) {
				client.iterateTestCases(testcases, "TRANSFORMBPK", produktiv);
			} else if (args[0].equals("-sign")) {
				client.iterateTestCases(testcases, "GETIDENTITYLINK", produktiv);
			} else if (args[0].equals("-verify")) {
				if (args.length >= 2) {
					// Arguments after the mode that start with "-" are options, so only plain file
					// names are verified, e.g. "-verify a.xml -pkeys b.xml" checks a.xml and
					// b.xml.
					for (int i = 1; i < args.length; i++)
						if (!args[i].startsWith("-"))
							client.processVerify(args[i]);

				} else {
					logger.error("Please specify the name of the file to be verified");
				}
			} else if (args[0].equals("-wbpk")) {
				// -wbpk runs only the first BPKZUBASISZAHL case. Only AxisFault is reported
				// through TestCaseResult here; other failures reach the outer catch.
				TestCase tc = testcases.getTestCase("BPKZUBASISZAHL", 0);
				try {
					client.processBPKzuBasiszahl(tc, produktiv);
				} catch (AxisFault e) {
					TestCaseResult tcr = new TestCaseResult(tc, e);
					logger.error(tcr.getResultText());
				}
			} else if (args[0].equals("-basiszahl")) {
				client.iterateTestCases(testcases, "BASISZAHLZUBPK", produktiv);
			} else {
				logger.info("Please specify argument (-bpk | -transform | -sign | -verify <fn> | -wbpk | -test)");
			}
		} catch (Exception e) {
			logger.error("UNEXCEPTED CLIENT EXCEPTION", e);
		}

		logger.info("============================================================");

	}

	/**
	 * Same as the four-argument form with the server version check switched on.
	 */
	public void initConnection(String url, float pvpVersion, File pvpPropertiesFile) throws MalformedURLException, ServiceException {
		initConnection(url, pvpVersion, pvpPropertiesFile, true);
	}

	/**
	 * Resolves bundle keys to real URLs, builds the stub, optionally loads the PVP settings and,
	 * when validateVersion is true, fails with ServiceException if the server reports an older
	 * version than VERSION.
	 */
	public void initConnection(String url, float pvpVersion, File pvpPropertiesFile, boolean validateVersion) throws MalformedURLException, ServiceException {
		url = solveURL(url);
		// Reuses the existing stub when the resolved URL equals the connected one ignoring case; a
		// fresh client has no locator, so its first call always connects.
		if (urlToUse != null && urlToUse.equalsIgnoreCase(url) && locator != null) {
			return;
		}

		locator = new SZRServiceLocator();
		stub = locator.getSZR(new URL(url));
		logger.info("PVP-Version: " + pvpVersion);

		if (pvpPropertiesFile != null) {
			((SZRSoapBindingStub) stub).setPVPFile(pvpVersion, pvpPropertiesFile);
		}

		// Recorded before the version check, so a later call with the same URL skips both
		// reconnecting and the check.
		urlToUse = url;

		if (validateVersion) {
			try {
				logger.info("Prüfe Version... ");
				// A newer server only logs a warning; an older server aborts with
				// ServiceException.
				String serverVersion = stub.getVersion(null);

				logger.info("Client=" + VERSION + ", Server=" + serverVersion);
				// Equal versions need no comparison.
				if (!serverVersion.equals(VERSION)) {
					if (isServerOld(serverVersion, VERSION))
						throw new ServiceException("Version des Server ist älter als Client (Server=" + serverVersion + ", Client=" + VERSION + ")");
					else
						logger.warn("Warnung: Client älter als Server, Anfragen für neuen Client.");
				}

			} catch (RemoteException e) {
				// Remote failures of the version query are rethrown as ServiceException carrying
				// only the message text.
				throw new ServiceException("Fehler bei Versionsabfrage: " + e.getMessage());
			}
		}
	}

	/**
	 * Compares dotted numeric versions field by field; true means the server is older. If the
	 * server runs out of fields first it counts as older only while the client has fields left,
	 * so "1.3" against "1.3" gives false. For example, server "1.2" against client "1.3"
	 * gives true, and "1.3.1" against "1.3" gives false. A non-numeric field throws
	 * NumberFormatException.
	 */
	private boolean isServerOld(String server, String client) {
		StringTokenizer s = new StringTokenizer(server, ".");
		StringTokenizer c = new StringTokenizer(client, ".");

		while (true) {
			if (!s.hasMoreTokens())
				return c.hasMoreTokens();
			if (!c.hasMoreTokens())
				return false;

			int sn = Integer.parseInt(s.nextToken());
			int cn = Integer.parseInt(c.nextToken());
			if (sn < cn)
				return true;
			if (cn < sn)
				return false;
		}

	}

	/**
	 * Arguments beginning with "szr" or "sz2" are keys into the url resource bundle, e.g.
	 * "szr.test" maps to the URL stored under that key; all other strings are returned unchanged.
	 */
	private String solveURL(String url) throws MalformedURLException {
		if (url.startsWith("szr") || url.startsWith("sz2")) {
			ResourceBundle bundle = ResourceBundle.getBundle("at/gv/bmi/szr/client/url");
			url = bundle.getString(url);

			// A key missing from the bundle makes getString throw MissingResourceException; this
			// check rejects keys whose value is blank.
			if (url == null || url.trim().length() == 0) {
				throw new MalformedURLException("Url '" + url + "' konnte nicht gefunden werden");
			}
			logger.info("URL solved to: " + url);
		}
		return url;
	}

	/**
	 * Builds one foreign-BPK request per target area. The areas come from all -tb values when
	 * given, otherwise from the test case's "target" properties.
	 */
	private FremdBPKRequestType[] generateFremdBPKRequests(TestCase testcase) {
		String[] tBereich = params.containsKey("tb") ? params.getAllProperties("tb") : testcase.getAllProperties("target");
		RSAKeyValueType rsa_type = testcase.getFirstRSAKey();
		if (rsa_type == null) {
			RSAPrivateKey prkey = TestCasePool.sampleRSA();
			rsa_type = new RSAKeyValueType();
			rsa_type.setModulus(TestCasePool.toBase64(prkey.getModulus().toByteArray()));
			rsa_type.setExponent(TestCasePool.toBase64(prkey.getPublicExponent().toByteArray()));
		}

		// The array length equals the number of target areas; every request carries the VKZ "BMI".
		FremdBPKRequestType[] targets = new FremdBPKRequestType[tBereich.length];
		for (int i = 0; i < targets.length; i++) {
			targets[i] = new FremdBPKRequestType();
			targets[i].setVKZ("BMI");
			targets[i].setBereichsKennung(tBereich[i]);
		}
		return targets;
	}

	/**
	 * A RemoteException from one case is logged through TestCaseResult and the loop goes on with
	 * the next case; other exceptions propagate to the caller.
	 */
	public void iterateTestCases(TestCasePool tcp, String operation, boolean produktiv) {
		Iterator itTestCase = tcp.getTestCases(operation);
		while (itTestCase.hasNext()) {
			TestCase testcase = (TestCase) itTestCase.next();
			try {
				processSingleTestCase(testcase, operation, produktiv);
			} catch (RemoteException e) {
				TestCaseResult tcr = new TestCaseResult(testcase, e);
				logger.info(tcr.getValidateText());
			}
		}
	}

	/**
	 * Throws RemoteException both for service errors and for a returned BPK that differs from the
	 * expected one; iterateTestCases reports either as a failed case.
	 */
	public void processSingleTestCase(TestCase testcase, String operation, boolean produktiv) throws RemoteException {
		// The environment-specific expected BPK (bpk-prod or bpk-test) is copied into "bpk" so the
		// later operations read one key.
		String probeBPK = testcase.properties.getProperty(produktiv ? "bpk-prod" : "bpk-test");
		if (probeBPK != null)
			testcase.properties.setProperty("bpk", probeBPK, true);

		try {
			// Writes the BPK into the person's identification only when a type is set; a
			// NullPointerException from a missing person, identification or personInfo is ignored
			// and the case runs unchanged.
			IdentificationType id = testcase.personInfo.getPerson().getIdentification();
			if (id.getType() != null && testcase.properties.containsKey("bpk")) {
				id.setValue(testcase.properties.getProperty("bpk"));
			}
		} catch (NullPointerException e) {
		}

		if (operation.equals("TRANSFORMBPK")) {
			processTransformBPK(testcase);
		} else if (operation.equals("GETBPK")) {
			String testBPK = testcase.properties.getProperty(produktiv ? "bpk-prod" : "bpk-test");
			String bpk = processGetBPK(testcase);
			// Compared only when a non-blank expectation exists; a blank bpk-test disables the
			// check.
			if (testBPK != null && testBPK.trim().length() > 0 && !bpk.equals(testBPK)) {
				throw new RemoteException("Erhaltene BPK '" + bpk + "' entspricht nicht der erwarteten: " + testBPK);
			}
		} else if (operation.equals("GETIDENTITYLINK")) {
			processGetIdentityLink(testcase, produktiv);
		} else if (operation.equals("BPKZUBASISZAHL")) {
			processBPKzuBasiszahl(testcase, produktiv);
		} else if (operation.equals("BASISZAHLZUBPK")) {
			String testBPK = testcase.properties.getProperty(produktiv ? "bpk-prod" : "bpk-test");
			String bpk = processBasiszahlZuBPK(testcase, produktiv);
			if (testBPK != null && testBPK.trim().length() > 0 && !bpk.equals(testBPK)) {
				throw new RemoteException("Erhaltene BPK '" + bpk + "' entspricht nicht der erwarteten: " + testBPK);
			}
		} else {
			throw new RemoteException("Operation '" + operation + "' unbekannt");
		}

		// Reached only when the operation raised nothing, so a null error marks the case as
		// passed.
		logger.info(new TestCaseResult(testcase, null).getValidateText());
	}

	/**
	 * Example: "-pvpver1.8" matches the keys p, pvp and pvpver; pvpver is the longest, so params
	 * gets pvpver="1.8". Mode arguments such as "-test" match no key and are not stored.
	 */
	public void parseParams(String[] args) {
		int i, j;
		int level = 0;
		int index = 0;

		for (i = 0; i < args.length; i++) {
			// the longest key matching the argument prefix wins
			for (j = 0; j < paramKeys.length; j++) {
				if (args[i].startsWith("-" + paramKeys[j]))
					if (level < paramKeys[j].length()) {
						// A value must follow the dash and the key, so "-ks" alone is not stored.
						if (args[i].length() > paramKeys[j].length() + 1) {
							level = paramKeys[j].length();
							index = j;
						}
					}
			}

			// level stays 0 when no key matched with a value, so that argument is ignored.
			if (level > 0)
				params.setProperty(paramKeys[index], args[i].substring(paramKeys[index].length() + 1));

			// Reset so the next argument starts its longest-match search from zero.
			index = level = 0;
		}

	}

	/**
	 * Splits a "|"-separated list, e.g. "111|222" into {"111","222"}. StringTokenizer yields no
	 * empty tokens, so "111||222" gives the same two entries.
	 */
	public String processBPKzuBasiszahl(String zmr, String bereich, String bpk) throws RemoteException {
		StringTokenizer tok = new StringTokenizer(zmr, "|");
		String[] zmra = new String[tok.countTokens()];
		int zmri = 0;
		while (tok.hasMoreTokens()) {
			zmra[zmri] = tok.nextToken();
			zmri++;
		}
		return processBPKzuBasiszahl(zmra, bereich, bpk);
	}

	/**
	 * Sends all Basiszahlen with the area and BPK in one request and returns the service's answer.
	 */
	public String processBPKzuBasiszahl(String[] basiszahlen, String bereich, String bpk) throws RemoteException {
		logger.info("Basiszahl zu BPK wird ermittelt ...");
		String bz = stub.BPKzuBasiszahl(bereich, bpk, basiszahlen);
		logger.info("Basiszahl is: " + bz);
		return bz;
	}

	/**
	 * Asks the service for the BPK of a Basiszahl in an area, along with foreign BPKs for the
	 * target areas built by generateFremdBPKRequests, and returns the main BPK.
	 */
	public String processBasiszahlZuBPK(TestCase testcase, boolean produktiv) throws RemoteException {
		String bereich = testcase.getProperty("bereich");
		String basiszahl = testcase.getProperty("basiszahl");

		FremdBPKRequestType[] frequests = generateFremdBPKRequests(testcase);

		logger.info("BPK über BasiszahlZuBPK wird ermittelt ...");
		BasiszahlZuBPKReturnType bz_return_val = stub.basiszahlZuBPK(basiszahl, bereich, frequests);
		logger.info("BPK is: " + bz_return_val.getBPK());

		// Each foreign BPK is logged and decrypted for display; a decryption failure is logged and
		// does not fail the case.
		FremdBPKType[] fbpks = bz_return_val.getFremdBPKs();
		if (fbpks != null) {
			for (int i = 0; i < fbpks.length; i++) {
				logger.info("FremdBPK für " + fbpks[i].getBereichsKennung() + " = " + fbpks[i].getFremdBPK());
				try {
					// The "IAIK" provider is registered by main, so calling this method without
					// that setup makes getInstance fail and lands in the catch.
					Cipher cipher = Cipher.getInstance("RSA/ECB/OAEP", "IAIK");

					// The key is chosen by the area of this foreign BPK, so each area needs its
					// own entry in fremdbpks.jks.
					RSAPrivateKey prkey = getPrivateKey(fbpks[i].getBereichsKennung());
					cipher.init(Cipher.DECRYPT_MODE, prkey);
					byte[] plain = cipher.doFinal(TestCasePool.toByteArray(fbpks[i].getFremdBPK()));
					logger.info("decrypted: " + new String(plain));
				} catch (Exception e) {
					logger.error("Fehler bei entschlüsseln der FremdBPK", e);
				}
			}
		}

		return bz_return_val.getBPK();
	}

	/**
	 * Uses "bpk" when present, otherwise falls back to the environment-specific bpk-prod or
	 * bpk-test; all "basiszahl" values of the case are sent.
	 */
	public String processBPKzuBasiszahl(TestCase testcase, boolean produktiv) throws RemoteException {
		String bereich = testcase.getProperty("bereich");
		String bpk = testcase.getProperty("bpk");
		if (bpk == null)
			bpk = testcase.getProperty(produktiv ? "bpk-prod" : "bpk-test");
		String[] basiszahlen = testcase.getAllProperties("basiszahl");
		return processBPKzuBasiszahl(basiszahlen, bereich, bpk);
	}

	/**
	 * Requests the BPK for the case's person and checks it against the case's "bpk" property when
	 * one is set.
	 */
	public String processGetBPK(TestCase testcase) throws RemoteException {
		logger.info("************************************************************");
		logger.info("Testfall: " + testcase.getName());

		// A -bereich option overrides the case's own area for every case.
		String bereich = params.getProperty("bereich", testcase.getProperty("bereich"));
		try {
			IdentificationType id = testcase.personInfo.getPerson().getIdentification();
			// Fills the identification value only when it is still empty, unlike
			// processSingleTestCase, which overwrites it.
			if (id.getType() != null && id.getValue() == null) {
				id.setValue(testcase.getProperty("bpk"));
			}
		} catch (NullPointerException e) {
		}

		logger.info("BPK für " + testcase + " in Bereich " + bereich + " wird ermittelt ...");
		String bpk = stub.getBPK(testcase.personInfo, bereich);
		logger.info("BPK (" + bereich + ") is: " + bpk);

		String compareBPK = testcase.getProperty("bpk");
		// bpk.equals throws NullPointerException if the service returns null; that exception is
		// not a RemoteException and so leaves iterateTestCases.
		if (compareBPK != null && !bpk.equals(compareBPK))
			throw new RemoteException("Erhaltene BPK '" + bpk + "' von erwarteter '" + compareBPK + "' verschieden.");

		return bpk;
	}


	/**
	 * Fetches a signed identity link for the person and public keys, optionally saves the
	 * assertion to disk, then verifies it and throws RemoteException if verification fails.
	 */
	public void processGetIdentityLink(TestCase testcase, boolean produktiv) throws RemoteException {
		KeyValueType[] keys = testcase.getKeyArray();
		logger.info("************************************************************");
		logger.info("Testfall: " + testcase.getName());
		logger.info("Personenbindung für " + testcase + " wird ermittelt ...");
		IdentityLinkType idLink = stub.getIdentityLink(testcase.personInfo, keys);
		Element resultEle = idLink.getAssertion();
		// The -p option overrides the case's "filepath"; without either, nothing is written.
		String filePath = params.getProperty("p", testcase.getProperty("filepath"));
		if (filePath != null) {
			// Appends a separator when missing, e.g. "out" becomes "out/" on Unix-like systems.
			filePath += (filePath.charAt(filePath.length() - 1) != File.separatorChar) ? File.separatorChar + "" : "";
			try {
				Transformer trans = TransformerFactory.newInstance().newTransformer();
				// The file is named after the person's family name, so two cases with the same
				// family name write to the same file.
				File file = new File(filePath + testcase.personInfo.getPerson().getName().getFamilyName() + ".xml");
				FileOutputStream fos = new FileOutputStream(file);
				trans.transform(new DOMSource(resultEle), new StreamResult(fos));
				fos.close();
			} catch (Exception e) {
				logger.error(e);
			}
		}

		logger.info("Erzeugte Personenbindung wird validiert ...");
		String sz = testcase.getProperty(produktiv ? "sz-prod" : "sz-test");
		// checkDSK follows produktiv, so a self-signed certificate can pass only in the test
		// environment. The expected Stammzahl comes from sz-prod or sz-test; a blank value skips
		// that check.
		boolean valid = verifyPersbin(resultEle.getOwnerDocument(), produktiv, produktiv, sz);
		logger.info("Validation result: " + (valid ? "VALID" : "INVALID"));
		if (!valid)
			throw new RemoteException("Signatur konnte nicht verifiziert werden");
	}

	/**
	 * Loads fremdbpks.jks from the certificate directory with the password "changeit" and returns
	 * the private key under the alias derived from the area, converted to the IAIK key type used
	 * by the OAEP cipher.
	 */
	public RSAPrivateKey getPrivateKey(String bereich) throws Exception {
		KeyStore jks = KeyStore.getInstance("JKS");
		// E.g. validationCertPath "/etc/szr" gives "/etc/szr/fremdbpks.jks"; unset gives
		// "keys/fremdbpks.jks".
		String certPath = (validationCertPath != null && validationCertPath.trim().length() != 0) ? validationCertPath : "keys";
		certPath += "/fremdbpks.jks";
		jks.load(new FileInputStream(certPath), "changeit".toCharArray());
		// the key alias is the last two characters of the Bereich
		java.security.interfaces.RSAPrivateKey prkey = (java.security.interfaces.RSAPrivateKey) jks.getKey(bereich.substring(bereich.length() - 2), "changeit".toCharArray());
		if (prkey == null)
			throw new NullPointerException("Kein Schlüssel für " + bereich + " zum Entschlüsseln vorhanden!");
		// Re-encoding into the IAIK RSAPrivateKey class lets the IAIK cipher take the key.
		return new RSAPrivateKey(prkey.getEncoded());

	}

	/**
	 * Sends the case's BPK with its area and the target requests to the service and logs each
	 * returned foreign BPK together with its decrypted plaintext.
	 */
	public void processTransformBPK(TestCase testcase) throws RemoteException {
		logger.info("************************************************************");
		logger.info("Testfall: " + testcase.getName());

		String bereich = testcase.getProperty("bereich");
		String bpk = testcase.getProperty("bpk");

		// Both values are required before any request is made; the NullPointerException is not a
		// RemoteException, so it leaves iterateTestCases.
		if (bereich == null || bpk == null)
			throw new NullPointerException("Bereich/BPK fehlt in Identification-Tag");

		FremdBPKRequestType[] targets = generateFremdBPKRequests(testcase);

		int i = 0;
		StringBuffer sb = new StringBuffer();
		// Builds a comma list with no trailing comma, e.g. two targets A and B give "BMI(A),
		// BMI(B)".
		while (i < targets.length - 1) {
			sb.append(targets[i].getVKZ() + "(" + targets[i++].getBereichsKennung() + "), ");
		}
		sb.append(targets[i].getVKZ() + "(" + targets[i++].getBereichsKennung() + ")");
		logger.info("BPK '" + bpk + "' von " + testcase + " wird für folgende Bereiche transformiert: " + sb);

		// Decryption failures per result are logged only, so the case still counts as passed.
		FremdBPKType[] results = stub.transformBPK(testcase.personInfo, bpk, bereich, "SZR-Axis-Client Standard-Test", targets);
		for (i = 0; i < results.length; i++) {
			logger.info("BPK für " + results[i].getBereichsKennung() + ") ist: " + results[i].getFremdBPK());

			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/OAEP", "IAIK");

				RSAPrivateKey prkey = getPrivateKey(results[i].getBereichsKennung());
				cipher.init(Cipher.DECRYPT_MODE, prkey);
				byte[] plain = cipher.doFinal(TestCasePool.toByteArray(results[i].getFremdBPK()));
				logger.info("decrypted: " + new String(plain));
			} catch (Exception e) {
				logger.error("Fehler bei entschlüsseln der FremdBPK", e);
			}
		}
	}

	/**
	 * Parses a saved identity-link file and logs whether verifyPersbin accepts it; every failure
	 * is logged instead of thrown.
	 */
	public void processVerify(String file) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required, because verifyPersbin looks elements up with
			// getElementsByTagNameNS.
			dbf.setNamespaceAware(true);
			// no external entities when reading the file
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new File(file));

			logger.info("Verifying signature in file " + file);
			// Always checks as production with the certificate-chain requirement and a fixed
			// expected Stammzahl.
			boolean valid = verifyPersbin(doc, true, true,
					"RzLLN4RN6B/iMzKGqSds5A==");
			logger.info("Validation result: " + (valid ? "VALID" : "INVALID"));
			return;
		} catch (Exception e) {
			logger.error(e);
		}
	}

	/**
	 * Returns true only if the Stammzahl matches (when secPkz is non-blank), the signature, its
	 * value and every SignedInfo and Manifest reference validate, the signer's subject is the
	 * expected one, and either the chain verifies or the certificate is self-signed with checkDSK
	 * false. Every exception yields false.
	 */
	public boolean verifyPersbin(Document doc, boolean checkDSK, boolean produktiv, String secPkz) {
		try {
			boolean valid = true;

			logger.info("VERIFYING (IAIK)");

			// Compares against the text of the first persondata Value element only; a Value
			// element with no text child throws and so yields false.
			if (secPkz != null && secPkz.trim().length() > 0) {
				NodeList idTags = doc.getElementsByTagNameNS(PERSONRECORD_NAMESPACE, "Value");

				String value = null;
				if (idTags.getLength() == 0 || (value = idTags.item(0).getFirstChild().getNodeValue()) == null) {
					logger.error("Stammzahl nicht gefunden!");
					return false;
				}

				if (!secPkz.equals(value)) {
					logger.error("Erhaltene Stammzahl " + value + " nicht erwartet, erwartet " + secPkz);
					return false;
				}
				logger.info("Stammzahl geprüft.");
			}

			XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");

			logger.info("Get X509Certificate");
			// Only the first certificate in the document is used; its public key later validates
			// the signature.
			NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
			if (nl.getLength() == 0) {
				throw new Exception("Cannot find X509Certificate");
			}

			// Trimmed because the base64 text usually includes line breaks around the content.
			String base64Cert = nl.item(0).getFirstChild().getNodeValue().trim();

			X509Certificate x509cert = new X509Certificate(TestCasePool.toByteArray(base64Cert));
			logger.info("Found X509Certificate: " + x509cert.getSubjectDN());

			logger.info("Verifying Core-Signature ...");
			
			nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
			if (nl.getLength() == 0) {
				throw new Exception("Cannot find Signature element");
			}

			// The first Signature element in document order is the one validated.
			DOMValidateContext valContext = new DOMValidateContext(x509cert.getPublicKey(), nl.item(0));

			XMLSignature signature = factory.unmarshalXMLSignature(valContext);

			boolean coreValidity = signature.validate(valContext);
			logger.info("Signature " + ((coreValidity == false) ? "failed" : "passed") + " core validation.");
			// Results are ANDed rather than returned, so every later check still runs and logs
			// even after a failure.
			valid &= coreValidity;

			// Validated separately from core validity so that the log shows whether the signature
			// value or a reference failed.
			boolean signatureValValid = signature.getSignatureValue().validate(valContext);
			valid &= signatureValValid;
			logger.info("signature validation status: " + signatureValValid);

			Iterator is = signature.getSignedInfo().getReferences().iterator();
			for (int i = 0; is.hasNext(); i++) {
				Reference ref = (Reference) is.next();
				boolean refval = ref.validate(valContext);
				valid &= refval;
				logger.info("  ref[" + i + "] URI=" + ref.getURI() + ", validity status=" + refval);
			}

			logger.info("Verifying Manifest ...");
			
			// The first Manifest element's references are not covered by core validation, so each
			// one is checked here with the same context.
			nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Manifest");
			if (nl.getLength() == 0) {
				throw new Exception("Cannot find Manifest element");
			}

			DOMMarshalContext marCtx = new DOMMarshalContext(valContext);

			Manifest manifest = new ManifestImpl(marCtx, nl.item(0));

			is = manifest.getReferences().iterator();
			for (int i = 0; is.hasNext(); i++) {
				Reference ref = (Reference) is.next();
				boolean refval = ref.validate(valContext);
				valid &= refval;
				logger.info("  ref[" + i + "] URI=" + ref.getURI() + ", validity status=" + refval);
			}


			logger.info("Verifying Certificate ...");
			logger.info("Zertificate-Subject: " + x509cert.getSubjectDN());
			// Signer identity is checked by exact subject DN string, one fixed value per
			// environment; a mismatch returns false before any chain check.
			if (produktiv) {
				if (!"EMAIL=office@authority.example,serialNumber=700247499804,CN=Dr. Anna Beispiel,OU=Datenschutzkommission,O=Bundeskanzleramt,C=AT".equals(x509cert.getSubjectDN().getName())) {
					logger.error("Personenbindung wurde mit nicht erwarteten Zertifikat signiert!");
					return false;
				}
			} else if (!"serialNumber=491162583653,CN=Dr. Anna Beispiel,OU=Datenschutzkommission,O=Bundeskanzleramt,C=AT".equals(x509cert.getSubjectDN().getName())) {
				logger.error("Personenbindung wurde mit nicht erwarteten Zertifikat signiert!");
				return false;
			}

			logger.info("Zertificate-Issuer:  " + x509cert.getIssuerDN());
			// Subject equal to issuer is treated as self-signed: it passes only when checkDSK is
			// false and all earlier checks held.
			if (x509cert.getSubjectDN().equals(x509cert.getIssuerDN())) {
				logger.info("Zertificate is selfsigned!");
				return valid && !checkDSK;
			} else {

				SimpleChainVerifier cv = new SimpleChainVerifier();

				// Builds signer, intermediate and root in that order; only the root is trusted, so
				// the chain must lead from the signer to it.
				X509Certificate[] chain = new X509Certificate[3];
				chain[0] = x509cert;

				// File names depend on the environment: production uses the -03 files, test the
				// test CA files.
				String intermediateCertFile = produktiv ? "a-sign-corporate-light-03.der" : "a-sign-corp-light-test-02.der";
				String rootCertFile = produktiv ? "A-Trust-nQual-03.der" : "A-Trust-Test-Qual_02.cacert.der";
				// validationCertPath is prefixed without a separator, e.g. "certs/" +
				// "A-Trust-nQual-03.der".
				if (validationCertPath != null && validationCertPath.trim().length() != 0) {
					chain[1] = new X509Certificate(new FileInputStream(validationCertPath + intermediateCertFile));
					chain[2] = new X509Certificate(new FileInputStream(validationCertPath + rootCertFile));
				} else {
					chain[1] = new X509Certificate(new FileInputStream("keys/" + intermediateCertFile));
					chain[2] = new X509Certificate(new FileInputStream("keys/" + rootCertFile));
				}

				logger.info("Trusting Zertificate-Subject: " + chain[2].getSubjectDN());
				cv.addTrustedCertificate(chain[2]);

				try {
					// A chain failure sets valid to false but still returns normally, unlike the
					// earlier thrown exceptions.
					cv.verifyChain(chain);
					logger.info("Certificate-Chain passed validation.");
				} catch (Exception e) {
					valid = false;
					logger.info("Certificate-Chain failed validation.");
				}

			}

			return valid;
		} catch (Exception e) {
			logger.error("Exception caught: " + e.getClass() + ", Message=" + e.getMessage());
			return false;
		}
	}

	public String getValidationCertPath() {
		return validationCertPath;
	}

	public void setValidationCertPath(String string) {
		validationCertPath = string;
	}

}
