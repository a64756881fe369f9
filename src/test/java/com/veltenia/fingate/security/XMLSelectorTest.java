/*
 * Tests the XMLSelector window headlessly: each test swaps in a file chooser that answers at once,
 * clicks the window's buttons and reads its log text. A PKCS12 key store is made once per class
 * with the running JDK's keytool. Each test gets a fresh report.xml in its own temporary folder
 * and expects any signature at Signed_report.xml next to it. Successful signatures are reparsed
 * and verified with Santuario's XMLSignature. The tests cover PFX and token modes, messages for
 * missing or wrong input, chooser file-type checks, mode switching and the exit on Cancel.
 */
package com.veltenia.fingate.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Permission;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Drives the window's own code headless, as a user would through the choosers, fields and buttons. */
public class XMLSelectorTest {
	/**
	 * The entity reference and the comment must come back unchanged as the signature Object's
	 * text. So the signer has to embed the file as text, not as parsed markup.
	 */
	static final String XML_TEXT = "<?xml version=\"1.0\"?>\n<report>\n  <item id=\"1\">alpha</item>\n"
			+ "  <item id=\"2\">beta &amp; gamma</item>\n  <item id=\"3\"><!-- none --></item>\n</report>\n";

	/**
	 * A class rule keeps one folder for the whole class, so the key store made in makePfx outlives
	 * every test.
	 */
	@ClassRule public static TemporaryFolder keys = new TemporaryFolder();
	/**
	 * A new folder per test keeps one test's signed output from being seen by the next.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	static File pfxFile;
	/**
	 * JUnit 4 builds a new instance for each test method, so every test starts with an untouched
	 * window.
	 */
	XMLSelector window = new XMLSelector();
	File xml, signed;

	@BeforeClass
	public static void makePfx() throws Exception {
		pfxFile = new File(keys.getRoot(), "signer.pfx");
		// Generates an RSA key pair and a self-signed certificate under alias "signer", with
		// "secret" as both store and key password.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "signer", "-keyalg", "RSA", "-dname", "CN=Report Signer", "-storetype", "PKCS12",
				"-keystore", pfxFile.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		// A non-zero exit means no key store, and every signing test would fail later with a less
		// direct error.
		assertEquals(0, keytool.waitFor());
	}

	@Before
	public void makeXml() throws Exception {
		xml = folder.newFile("report.xml");
		Files.writeString(xml.toPath(), XML_TEXT);
		// Only the expected path is set here; the file must not exist unless the window writes it,
		// and failure tests check that it is absent.
		signed = new File(folder.getRoot(), "Signed_report.xml");
	}

	/** Answers the next dialog with the file, or cancels it where the file is null. */
	void choose(JButton browse, final File file) {
		// A new chooser is installed before each click so the browse handler reads this one
		// through window.fc. showOpenDialog returns without showing anything.
		window.fc = new JFileChooser() {
			public int showOpenDialog(Component parent) {
				setSelectedFile(file);
				// Passing null takes the cancel branch, which the window logs as cancelled.
				return file == null ? CANCEL_OPTION : APPROVE_OPTION;
			}
		};
		browse.doClick();
	}

	/**
	 * Picks the XML, then the key, types the password and signs. It returns the whole accumulated
	 * log, so callers check only its end.
	 */
	String sign(File key, String password) {
		choose(window.xmlBrowseButton, xml);
		choose(window.pfxBrowseButton, key);
		window.pfxPassword.setText(password);
		window.signXMLButton.doClick();
		return window.log.getText();
	}

	/** Checks the enveloping signature against the certificate it carries, and the embedded text. */
	void assertSignatureVerifies(String log) throws Exception {
		// The log is the assertion message, so a failure prints everything the window reported.
		assertTrue(log, log.endsWith("Wrote signature to " + signed.getAbsolutePath()));
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(signed);
		Element root = doc.getDocumentElement();
		assertEquals("prof:Signature", root.getTagName());
		XMLSignature signature = new XMLSignature(root, signed.toURI().toString());
		// Verifies with the public key of the certificate carried in KeyInfo, so the self-signed
		// certificate passes without any trust chain.
		assertTrue(signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate()));
		// Takes the first ds:Object element.
		Element object = (Element) root.getElementsByTagNameNS(Constants.SignatureSpecNS, "Object").item(0);
		assertEquals("object-1", object.getAttribute("Id"));
		assertEquals(XML_TEXT, object.getFirstChild().getNodeValue());
	}

	@Test
	public void startsInPfxMode() {
		assertTrue(window.pfx.isSelected());
		assertEquals("Select PFX File", window.pfxBrowseButton.getText());
		assertEquals("(Input Signature Password)", window.label.getText());
	}

	@Test
	public void signsWithPfx() throws Exception {
		assertSignatureVerifies(sign(pfxFile, "secret"));
	}

	@Test
	public void wrongPasswordOnlyLogsTheProblem() {
		String log = sign(pfxFile, "wrong");
		assertTrue(log, log.endsWith("Problem in reading xml/pfx file : keystore password was incorrect"));
		assertFalse(signed.exists());
	}

	@Test
	public void certificateWithoutItsKeyOnlyLogsTheProblem() throws Exception {
		// load(null, null) starts an empty store; it then gets only a trusted-certificate entry
		// and no private key.
		KeyStore certificateOnly = KeyStore.getInstance("PKCS12");
		certificateOnly.load(null, null);
		certificateOnly.setCertificateEntry("ca", KeyStore.getInstance(pfxFile, "secret".toCharArray()).getCertificate("signer"));
		File caFile = folder.newFile("ca.pfx");
		try (OutputStream out = new FileOutputStream(caFile)) {
			certificateOnly.store(out, "secret".toCharArray());
		}
		String log = sign(caFile, "secret");
		assertTrue(log, log.endsWith("Problem in Signing XML : no private key found in keystore"));
		assertFalse(signed.exists());
	}

	@Test
	public void asksForEachMissingInput() {
		// Each click supplies one more input. The fields are set directly, skipping the choosers.
		window.signXMLButton.doClick();
		assertEquals("Please Select XML File", window.log.getText());
		window.xmlFile = xml;
		window.signXMLButton.doClick();
		assertTrue(window.log.getText().endsWith("Please Select PFX File"));
		window.pfxFile = pfxFile;
		window.signXMLButton.doClick();
		assertTrue(window.log.getText().endsWith("Please provide password"));
		assertFalse(signed.exists());
	}

	@Test
	public void signsWithTheTokenStandIn() throws Exception {
		// The token folder is the parent of the file named by SOFTHSM2_CONF, so this test needs
		// that variable set.
		File token = new File(System.getenv("SOFTHSM2_CONF")).getParentFile();
		// The script gets the token folder, the generated key store and its password, and must
		// exit with 0.
		Process script = new ProcessBuilder("bash", "stubs/make-etoken.sh", token.getPath(), pfxFile.getPath(), "secret")
				.inheritIO().start();
		assertEquals(0, script.waitFor());
		File library = new File(token, "eTPKCS11.dll");
		window.token.doClick();
		String log = sign(null, "12345678"); // no library chosen: the default Windows path, not absolute here
		assertTrue(log, log.endsWith("Problem in reading token file : Error configuring SunPKCS11 provider"));
		// a wrong PIN before the right one: once logged in, the provider keeps the token open for this JVM
		log = sign(library, "87654321");
		assertTrue(log, log.endsWith("Problem in reading xml/pfx file : load failed"));
		assertFalse(signed.exists());
		log = sign(library, ""); // no PIN typed: none is built in
		assertTrue(log, log.endsWith("Problem in reading xml/pfx file : load failed"));
		assertFalse(signed.exists());
		// Signing succeeds with the right PIN even after the failed attempts.
		assertSignatureVerifies(sign(library, "12345678"));
	}

	@Test
	public void switchingModeForgetsTheChosenKey() {
		window.token.doClick();
		assertEquals("Select DLL File", window.pfxBrowseButton.getText());
		assertEquals("(Input PIN Password)", window.label.getText());
		choose(window.pfxBrowseButton, pfxFile);
		// In token mode a .pfx file is refused.
		assertTrue(window.log.getText().endsWith("Not a DLL File.\n"));
		// This file is never created, so it is accepted by its name alone.
		File library = new File(folder.getRoot(), "eTPKCS11.dll");
		choose(window.pfxBrowseButton, library);
		assertEquals(library, window.pfxFile);
		window.pfx.doClick();
		assertEquals("Select PFX File", window.pfxBrowseButton.getText());
		assertEquals("(Input Signature Password)", window.label.getText());
		// Switching back to PFX mode clears the chosen file and its field.
		assertEquals(null, window.pfxFile);
		assertEquals("", window.pfxInput.getText());
	}

	@Test
	public void choosersKeepOnlyTheRightKindOfFile() {
		choose(window.xmlBrowseButton, xml);
		assertEquals(xml.getAbsolutePath(), window.xmlInput.getText());
		choose(window.xmlBrowseButton, pfxFile);
		// A file of the wrong kind clears both the field and xmlFile.
		assertEquals("", window.xmlInput.getText());
		assertEquals(null, window.xmlFile);
		choose(window.pfxBrowseButton, pfxFile);
		assertEquals(pfxFile.getAbsolutePath(), window.pfxInput.getText());
		choose(window.pfxBrowseButton, xml);
		assertEquals(null, window.pfxFile);
		choose(window.xmlBrowseButton, null);
		// Accepted files are logged by name only; rejections and the cancel each add one line.
		assertEquals("XML File: report.xml.\nNot a XML File.\nPFX File: signer.pfx.\nNot a PFX File.\n"
				+ "Open command cancelled by user.\n", window.log.getText());
	}

	@Test
	@SuppressWarnings("removal")
	public void cancelExits() {
		// checkPermission allows everything, so the finally block may remove the manager.
		// checkExit turns System.exit into an exception carrying the status.
		SecurityManager exitTrap = new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				throw new IllegalStateException("exit " + status);
			}
		};
		System.setSecurityManager(exitTrap);
		try {
			window.cancelButton.doClick();
		} catch (IllegalStateException e) {
			// Cancel is expected to exit with status 1.
			assertEquals("exit 1", e.getMessage());
			return;
		} finally {
			System.setSecurityManager(null);
		}
		// Reached only if the click returned without trying to exit.
		throw new AssertionError("Cancel did not exit");
	}
}
