package br.com.selranix.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.selranix.license.sdk.InitSDK;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class LicenseManagerValidatorTest {

	/**
	 * Expected texts come from the pt_BR bundle, the same texts the assertions show validate
	 * storing.
	 */
	private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("br/com/selranix/license/properties/messages", new Locale("pt", "BR"));
	/**
	 * One day in milliseconds, 24 * 60 * 60 * 1000 = 86400000, computed as a long; license()
	 * offsets dates by it.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/** Product 7, permanent (type 2), version 2.3.1; issue, start and end dates are filled in. */
	private static final String LICENSE = "<license><issueDate>%s</issueDate><startEffectiveDate>%s</startEffectiveDate>"
			+ "<endEffectiveDate>%s</endEffectiveDate><client><name>Cliente</name></client><product><id>7</id></product>"
			+ "<type><id>2</id></type><modality><id>1</id></modality><version><number>2.3.1</number></version></license>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new test instance per method, so each test starts with a fresh validator and
	 * an empty set of messages.
	 */
	private final LicenseManagerValidator validator = new LicenseManagerValidator();

	@After
	public void resetSdk() throws Exception {
		// loaded is static, so without this reset a test that set it true would let later tests
		// past the SDK check.
		setSdkLoaded(false);
	}

	@Test
	public void validateStopsAtTheSdkLicenseCheck() throws Exception {
		// With loaded left false, even a good license stops at the SDK check, and info ends with
		// that error.
		assertFalse(validator.validate(signed("signer", license(-DAY, DAY)).getPath(), "7", "2.3"));
		assertTrue(message("info").endsWith("Erro na validacao da licenca do SDK."));

		String missing = new File(folder.getRoot(), "missing.xml").getPath();
		assertFalse(validator.validate(missing, "7", "2.3"));
		assertEquals("Arquivo não encontrado: " + missing, message("path"));

		File dir = folder.newFolder("dir");
		// For a directory, validate looks for license.xml inside it and reports that full path
		// when it is absent.
		assertFalse(validator.validate(dir.getPath(), "7", "2.3"));
		assertEquals("Arquivo não encontrado: " + dir + File.separator + "license.xml", message("path"));
	}

	@Test
	public void goodPermanentLicenseIsValid() throws Exception {
		setSdkLoaded(true);
		// Asking for 2.3.7 matches the license's 2.3.1 because only major.minor are compared. The
		// signer's CN and its issuer's CN come back as certParaValue and certPorValue.
		assertTrue(validator.validate(signed("signer", license(-DAY, DAY)).getPath(), "7", "2.3.7"));
		assertEquals(MESSAGES.getString("license-perm") + ", " + MESSAGES.getString("license-valid-ok"), message("info"));
		assertEquals("Test Licence Signer", message("certParaValue"));
		assertEquals("Test Intermediate CA", message("certPorValue"));
	}

	@Test
	public void wrongProductAndVersionAreBothReported() throws Exception {
		setSdkLoaded(true);
		// Both the product ("07" against 7) and the version (2.4 against 2.3.1) are flagged in one
		// run, so the checks do not stop at the first mismatch.
		assertFalse(validator.validate(signed("signer", license(-DAY, DAY)).getPath(), "07", "2.4"));
		assertEquals(MESSAGES.getString("product"), message("product"));
		assertEquals(MESSAGES.getString("version"), message("version"));
	}

	@Test
	public void temporaryLicenseOutsideItsDatesIsReported() throws Exception {
		setSdkLoaded(true);
		// license(DAY, -DAY) puts the start a day ahead and the end a day behind. Type 1 then
		// makes the license temporary, and it is both not yet and no longer in effect.
		String temporary = license(DAY, -DAY).replace("<type><id>2", "<type><id>1");
		assertFalse(validator.validate(signed("signer", temporary).getPath(), "7", "2.3"));
		assertEquals(MESSAGES.getString("valid-before"), message("valid-before"));
		assertEquals(MESSAGES.getString("valid-after"), message("valid-after"));
	}

	@Test
	public void missingRequiredFieldFails() throws Exception {
		setSdkLoaded(true);
		// The element is removed before signing, so the signature stays valid and the failure
		// comes from the missing field alone.
		String noModality = license(-DAY, DAY).replace("<modality><id>1</id></modality>", "");
		assertFalse(validator.validate(signed("signer", noModality).getPath(), "7", "2.3"));
		assertEquals(MESSAGES.getString("license-fail"), message("info"));
	}

	@Test
	public void tamperedLicenseHasAnInvalidSignature() throws Exception {
		setSdkLoaded(true);
		File file = signed("signer", license(-DAY, DAY));
		// The client name changes after signing, so the digest no longer matches the content.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("Cliente", "Outro").getBytes("UTF-8"));
		assertFalse(validator.validate(file.getPath(), "7", "2.3"));
		assertEquals(MESSAGES.getString("invalid-signature"), message("info"));
	}

	@Test
	public void signerOutsideTheChainIsNotTrusted() throws Exception {
		setSdkLoaded(true);
		assertFalse(validator.validate(signed("outsider", license(-DAY, DAY)).getPath(), "7", "2.3"));
		assertEquals(MESSAGES.getString("cert-not-trusted"), message("info"));
	}

	@Test
	public void logFileUnderUserDirTakesInfoLinesOnlyWithGeraLog() throws Exception {
		String userDir = System.getProperty("user.dir");
		// The log file lives under user.dir, so the property points at the temp folder here and is
		// restored in finally.
		System.setProperty("user.dir", folder.getRoot().getPath());
		try {
			File log = new File(folder.getRoot(), "logs/license-manager-validator.log");
			String license = signed("signer", license(-DAY, DAY)).getPath();

			LicenseManagerValidator.setGeraLog(true);
			LicenseManagerValidator.logParams(validator.getPath());
			validator.validate(license, "7", "2.3");
			assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Validator Iniciou"));

			LicenseManagerValidator.setGeraLog(false);
			LicenseManagerValidator.logParams(validator.getPath());
			validator.validate(license, "7", "2.3");
			String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			// The earlier "Validator Iniciou" line is gone, so the second run started the file
			// afresh; with geraLog off only the SDK error line was written.
			assertFalse(text.contains("Validator Iniciou"));
			assertTrue(text.contains("Erro na validacao da licenca do SDK."));
		} finally {
			System.setProperty("user.dir", userDir);
			// geraLog is static and is reset so it cannot carry over into later tests.
			LicenseManagerValidator.setGeraLog(false);
		}
	}

	@Test
	public void pathOfTheClassAndTreeOfAFolder() throws Exception {
		assertTrue(validator.getPath().endsWith("/br/com/selranix/license/LicenseManagerValidator.class"));

		File dir = folder.newFolder("arvore", "sub");
		assertTrue(new File(dir, "b.txt").createNewFile());
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// listar prints to System.out, which is captured and always restored. Going by the
			// expected text, each directory prints before its content and deeper entries get no
			// indentation.
			validator.listar(dir.getParentFile(), 0);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("+ Dir: arvore" + n + "+ Dir: sub" + n + "* Arq: b.txt" + n, printed.toString());
	}

	@Test
	public void versionOfPlainClassesIsEngineeringBuild() {
		// Loaded from plain class files there is no jar manifest to read, so the ENGINEERING BUILD
		// fallback is expected.
		assertEquals("ENGINEERING BUILD", validator.getVersion());
	}

	private String message(String key) {
		return validator.getHmMessages().get(key);
	}

	/** Tests past the SDK's own licence check start here: the SDK stand-in always refuses it. */
	private static void setSdkLoaded(boolean loaded) throws Exception {
		// loaded is a private static field, hence setAccessible and a null target.
		Field field = InitSDK.class.getDeclaredField("loaded");
		field.setAccessible(true);
		field.setBoolean(null, loaded);
	}

	private static String license(long startFromNow, long endFromNow) {
		// Dates are written in UTC with the zone name in the text, so the result does not depend
		// on the machine's zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S z");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		// The issue date is now; start and end are now plus the two offsets, so license(-DAY, DAY)
		// runs from yesterday to tomorrow.
		return String.format(LICENSE, format.format(new Date(now)), format.format(new Date(now + startFromNow)),
				format.format(new Date(now + endFromNow)));
	}

	/** Signs the license (enveloped, the signer's certificate in KeyInfo) with a key of the tests' own chain. */
	private File signed(String alias, String xml) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(getClass().getResourceAsStream("/test-signers.p12"), "test".toCharArray());
		// Each alias, such as signer or outsider, opens with the same password as the store.
		KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keys.getEntry(alias, new KeyStore.PasswordProtection("test".toCharArray()));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		// The empty URI covers the whole document. The enveloped transform drops the Signature
		// element from the digest, so appending it later leaves the digest intact.
		Reference reference = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
				Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		// ECDSA over SHA-256, so each key used here must be an EC key.
		SignedInfo signedInfo = factory.newSignedInfo(
				factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", null),
				Collections.singletonList(reference));
		KeyInfoFactory kif = factory.getKeyInfoFactory();
		// KeyInfo carries only the signer's certificate, and the Signature is appended as the last
		// child of the root element.
		factory.newXMLSignature(signedInfo, kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(key.getCertificate())))))
				.sign(new DOMSignContext(key.getPrivateKey(), doc.getDocumentElement()));

		File file = folder.newFile();
		// An identity Transformer writes the signed DOM to a new file in the temporary folder.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		return file;
	}
}
