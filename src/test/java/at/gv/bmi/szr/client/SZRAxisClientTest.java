/*
 * Drives SZRAxisClient.main with command-line strings and checks the messages it logs.
 * startStandIn runs SZRServer.main once before all tests, so every test talks to that one server
 * in this JVM. run attaches a WriterAppender to the client's log4j logger for one call, removes it
 * again and returns what was logged, one message per line. count tallies occurrences of a text in
 * that output. A few tests call client methods directly, or through reflection, instead of going
 * through main.
 */
package at.gv.bmi.szr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import standin.SZRServer;
import standin.SZRStandIn;

/**
 * Runs the client's commands against the SZR stand-in started in this JVM and reads the log.
 */
public class SZRAxisClientTest {

	/**
	 * Expected BPK of the Max Mustermann case in area urn:publicid:gv.at:cdid+ZP, as the server
	 * answers it; several tests match logged lines against this value.
	 */
	private static final String BPK_MUSTERMANN_ZP = "1VXSMyT7am9DuwFuiEzwTUdB3cE=";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Runs once for the whole class, so server state is shared by all tests.
		SZRServer.main(new String[0]);
	}

	private static String run(String args) {
		StringWriter out = new StringWriter();
		// The %m%n layout writes only each message and a newline, so tests match message text
		// without timestamps or levels.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
		Logger.getLogger(SZRAxisClient.class).addAppender(appender);
		// An empty string maps to no arguments, since "".split(" ") would give one empty argument.
		SZRAxisClient.main(args.length() == 0 ? new String[0] : args.split(" "));
		// Removed after each run so that later runs do not also write into this StringWriter.
		Logger.getLogger(SZRAxisClient.class).removeAppender(appender);
		return out.toString();
	}

	private static int count(String log, String text) {
		// Limit -1 keeps trailing empty pieces, so n occurrences give n + 1 parts even when the
		// text ends the log; quote makes the text literal, e.g. the parenthesis in "): OK".
		return log.split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	@Test
	public void usageAndWrongCommand() {
		// No arguments print the usage text; an unknown option and -verify without a file name
		// each give their own message.
		assertTrue(run("").contains("Testclient fuer das SZR-Webservice"));
		assertTrue(run("-xyz -uszr.test.local").contains("Please specify argument"));
		assertTrue(run("-verify").contains("Please specify the name of the file to be verified"));
	}

	@Test
	public void standardTestPassesEveryCase() {
		String log = run("-test -uszr.test.local");
		// The default test run must report ten passing cases and no FEHLER at all; the whole log
		// serves as failure message.
		assertEquals(log, 10, count(log, "): OK"));
		assertEquals(log, 0, count(log, "FEHLER"));
	}

	@Test
	public void testCasesFromFileFailingCaseDoesNotStopTheNext() throws Exception {
		// Two GETBPK cases for the same person: 'falsch' expects a wrong BPK in the SA area,
		// 'richtig' the known ZP value.
		File file = tmp.newFile("cases.xml");
		FileWriter w = new FileWriter(file);
		w.write("<testcases><testcase name='falsch' operation='GETBPK'><property name='bereich'>urn:publicid:gv.at:cdid+SA</property>"
				+ "<property name='bpk-test'>AAAA</property><person givenName='Max' familyName='Mustermann' dateOfBirth='1960-04-15'/></testcase>"
				+ "<testcase name='richtig' operation='GETBPK'><property name='bereich'>urn:publicid:gv.at:cdid+ZP</property>"
				+ "<property name='bpk-test'>" + BPK_MUSTERMANN_ZP + "</property><person givenName='Max' familyName='Mustermann' dateOfBirth='1960-04-15'/></testcase></testcases>");
		w.close();
		// With -d only this file's cases may run: the failing first case must not stop the second,
		// and no Musterfrau case may appear.
		String log = run("-bpk -uszr.test.local -d" + file);
		assertTrue(log, log.contains("Testfall falsch (Max Mustermann): FEHLER: Erhaltene BPK"));
		assertTrue(log, log.contains("Testfall richtig (Max Mustermann): OK"));
		assertFalse(log, log.contains("Musterfrau"));
	}

	@Test
	public void bpkAndBasiszahl() {
		String log = run("-bpk -uszr.test.local");
		assertEquals(log, 2, count(log, "): OK"));
		// -wbpk must log the Basiszahl; -basiszahl must log the decrypted ZP BPK and two passing
		// cases.
		assertTrue(run("-wbpk -uszr.test.local").contains("Basiszahl is: 000111222333"));
		log = run("-basiszahl -uszr.test.local");
		assertTrue(log, log.contains("decrypted: " + BPK_MUSTERMANN_ZP));
		assertEquals(log, 2, count(log, "): OK"));
	}

	@Test
	public void transformDecryptsAndFailsForTargetWithoutKey() {
		String log = run("-transform -uszr.test.local");
		// The default transform run logs three decrypted values, one of them the known ZP BPK.
		assertEquals(log, 3, count(log, "decrypted: "));
		assertTrue(log, log.contains("decrypted: " + BPK_MUSTERMANN_ZP));
		// Two -tb options name two target areas; the error for the XY area, which has no key, must
		// appear twice.
		log = run("-transform -uszr.test.local -tburn:publicid:gv.at:cdid+XY -tburn:publicid:gv.at:cdid+ZP");
		assertEquals(log, 2, count(log, "FEHLER: Kein Schlüssel für urn:publicid:gv.at:cdid+XY"));
	}

	@Test
	public void signSavesIdentityLinkAndVerifyChecksIt() throws Exception {
		File dir = tmp.newFolder();
		// -p names the folder where -sign saves each identity link under the family name, e.g.
		// Mustermann.xml, and both links must validate.
		String log = run("-sign -uszr.prod.local -p" + dir);
		assertEquals(log, 2, count(log, "Validation result: VALID"));
		File saved = new File(dir, "Mustermann.xml");
		assertTrue(run("-verify " + saved).contains("Validation result: VALID"));
		// Verifying the saved Musterfrau link must fail, naming the Stammzahl it did not expect.
		assertTrue(run("-verify " + new File(dir, "Musterfrau.xml")).contains("Erhaltene Stammzahl kQ2nL8f1xv9ZpE3mRb7Tgw== nicht erwartet"));

		Document doc = parse(saved);
		// Changing the GivenName after signing must make verifyPersbin return false; the wildcard
		// lookup needs the namespace-aware parse below.
		doc.getElementsByTagNameNS("*", "GivenName").item(0).setTextContent("Moritz");
		assertFalse(new SZRAxisClient().verifyPersbin(doc, true, true, null));
	}

	@Test
	public void connectionOverTlsAndPvpHeader() throws Exception {
		// -ks and -ts give the key store and trust store; over TLS both GETBPK cases must still
		// pass.
		String log = run("-bpk -uszr.test.tls -kskeys/client.jks -tskeys/client.jks");
		assertEquals(log, 2, count(log, "): OK"));
		// A PVP file that does not exist must stop the client during setup with this message.
		assertTrue(run("-bpk -uszr.test.local -pvpmissing.xml").contains("AxisClient konnte nicht initialisiert werden"));

		TestCasePool pool = new TestCasePool();
		pool.loadDefaults();
		SZRAxisClient client = new SZRAxisClient();
		// The call must be refused with a RemoteException whose message names pvpToken; any answer
		// fails the test.
		client.initConnection("szr.test.local", 1.8f, null, false);
		try {
			client.processGetBPK(pool.getTestCase("GETBPK", 0));
			fail("call without PVP header answered");
		} catch (RemoteException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("pvpToken"));
		}
	}

	@Test
	public void optionRules() throws Exception {
		// -bereich sets the area, and the logged BPK line must show that area with the known
		// value.
		String log = run("-bpk -uszr.test.local -bereichurn:publicid:gv.at:cdid+ZP");
		assertTrue(log, log.contains("BPK (urn:publicid:gv.at:cdid+ZP) is: " + BPK_MUSTERMANN_ZP));
		// -p without a folder still signs, and both cases validate.
		log = run("-sign -uszr.test.local -p");
		assertEquals(log, 2, count(log, "Validation result: VALID"));
		// -prodtrue against the test host must report that the identity link was signed with an
		// unexpected certificate.
		log = run("-sign -uszr.test.local -prodtrue");
		assertTrue(log, log.contains("Personenbindung wurde mit nicht erwarteten Zertifikat signiert!"));
	}

	@Test
	public void versionComparison() throws Exception {
		// isServerOld is private, so it is reached through reflection and called with two version
		// strings.
		Method isServerOld = SZRAxisClient.class.getDeclaredMethod("isServerOld", new Class[] { String.class, String.class });
		isServerOld.setAccessible(true);
		SZRAxisClient client = new SZRAxisClient();
		// Equal versions are not old, 1.2 is older than 1.3, and 1.3.1 does not count as older
		// than 1.3.
		assertEquals(Boolean.FALSE, isServerOld.invoke(client, new Object[] { "1.3", "1.3" }));
		assertEquals(Boolean.TRUE, isServerOld.invoke(client, new Object[] { "1.2", "1.3" }));
		assertEquals(Boolean.FALSE, isServerOld.invoke(client, new Object[] { "1.3.1", "1.3" }));
	}

	@Test
	public void selfSignedIdentityLink() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		// The key store path is relative, so the test must run from the project root.
		ks.load(new FileInputStream("src/test/resources/selfsigned.jks"), "changeit".toCharArray());
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Builds a minimal Assertion with one Value child holding "x" and signs it with the
		// self-signed key.
		doc.appendChild(doc.createElementNS(null, "Assertion")).appendChild(doc.createElementNS(null, "Value")).setTextContent("x");
		SZRStandIn.sign(doc.getDocumentElement(), (PrivateKey) ks.getKey("test", "changeit".toCharArray()), (X509Certificate) ks.getCertificate("test"));
		SZRAxisClient client = new SZRAxisClient();
		// The self-signed link passes with the first flag false and fails with it true; changing
		// Value after signing makes it fail as well.
		assertTrue(client.verifyPersbin(doc, false, false, null));
		assertFalse(client.verifyPersbin(doc, true, false, null));
		doc.getElementsByTagName("Value").item(0).setTextContent("y");
		assertFalse(client.verifyPersbin(doc, false, false, null));
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is what lets the getElementsByTagNameNS lookup in the sign test find
		// GivenName.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(file);
	}
}
