package com.obnovo.pathbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs App as a user does, in its own JVM, against the stand-in PKI and hosts of stubs/standin.sh.
 * The stand-in folder comes first on the classpath, so its FederalCommonPolicyCAG2.cer is the anchor.
 */
class AppTest {
	/**
	 * Folder name relative to the working directory, used both as a classpath entry and as the
	 * prefix of every input file.
	 */
	private static final String STANDIN = "standin";
	/**
	 * Passed as -Dpathbuilder.bundle.url unless a test supplies its own URL.
	 */
	private static final String BUNDLE_URL = "http://127.0.0.1:18080/bundle.p7b";
	/**
	 * Short result for the good certificate; shortOutput and helpVersionAndDebug both compare
	 * output against it after trimming.
	 */
	private static final String GOOD_SHORT = "{\"result\":\"true\",\"details\":\"OCSP first Validation\"}";

	private record Run(int status, String out, String err) {}

	@BeforeAll
	static void startStandIns() throws Exception {
		// A non-zero exit from the start script fails setup, so no test runs without the hosts.
		assertEquals(0, new ProcessBuilder("bash", "stubs/standin.sh", "start").inheritIO().start().waitFor());
	}

	@AfterAll
	static void stopStandIns() throws Exception {
		// The stop script's exit status is not checked, so a failed stop does not fail the class.
		new ProcessBuilder("bash", "stubs/standin.sh", "stop").inheritIO().start().waitFor();
	}

	private static Run runWithBundleUrl(String bundleUrl, String... args) throws Exception {
		// Uses the java binary under java.home so the child runs on the same JVM; UTC makes the
		// "UTC" date text in expiredCertificate predictable.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.timezone=UTC", "-Dpathbuilder.bundle.url=" + bundleUrl,
				"-cp", STANDIN + File.pathSeparator + System.getProperty("java.class.path"), "com.obnovo.pathbuilder.App"));
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).start();
		// Standard output is read to its end, then standard error, and only then does waitFor
		// return the exit status.
		String out = new String(process.getInputStream().readAllBytes());
		String err = new String(process.getErrorStream().readAllBytes());
		return new Run(process.waitFor(), out, err);
	}

	private static Run run(String... args) throws Exception {
		return runWithBundleUrl(BUNDLE_URL, args);
	}

	/**
	 * Base64 text of a file under the standin folder, fed to --base64 or --bundle-base64.
	 */
	private static String base64(String file) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(STANDIN, file)));
	}

	/**
	 * The error stream is the failure message for a non-zero status; the labels [0] to [2] check
	 * the chain runs from end entity to anchor.
	 */
	private static void assertGoodReport(Run run) {
		assertEquals(0, run.status(), run.err());
		assertTrue(run.out().contains("[0] CN=Stand-in Good End Entity"), run.out());
		assertTrue(run.out().contains("[1] CN=Stand-in Issuing CA"), run.out());
		assertTrue(run.out().contains("[2] CN=\"Stand-in for Federal Common Policy CA G2"), run.out());
		assertTrue(run.out().contains("Common Policy OID 2.16.840.1.101.3.2.1.3.13 maps to Issuer OID 1.3.6.1.4.1.55555.1.13"), run.out());
		assertTrue(run.out().contains("OCSP FIRST CHECK: PASSED"), run.out());
		assertTrue(run.out().contains("CRL ONLY CHECK: PASSED"), run.out());
	}

	@Test
	void goodCertificateFileWithBundleArgument() throws Exception {
		// The bundle URL setting names a different file, so the test relies on --bundle-base64 to
		// supply the bundle.
		assertGoodReport(runWithBundleUrl("http://127.0.0.1:18080/not-used.p7b", "--bundle-base64", base64("www/bundle.p7b"), STANDIN + "/good.pem"));
	}

	@Test
	void goodCertificateAsBase64() throws Exception {
		// The certificate comes as base64 text instead of a file path.
		assertGoodReport(run("--base64", base64("good.pem")));
	}

	@Test
	void bundleDownloadedFromSetting() throws Exception {
		assertGoodReport(run(STANDIN + "/good.pem"));
		// A path whose certificates carry no policies has no policy tree.
		Run noPolicies = run(STANDIN + "/nopolicy.pem");
		// Only the exit status and the CRL check are asserted for this certificate.
		assertEquals(0, noPolicies.status(), noPolicies.err());
		assertTrue(noPolicies.out().contains("CRL ONLY CHECK: PASSED"), noPolicies.out());
	}

	@Test
	void shortOutput() throws Exception {
		Run good = run("--output", "short", STANDIN + "/good.pem");
		// trim drops the trailing line break; short mode must write nothing to standard error.
		assertEquals(GOOD_SHORT, good.out().trim());
		assertEquals("", good.err());
		assertEquals("{\"result\":\"false\",\"details\":\"Path Built but could not be validated\"}",
				run("--output", "short", STANDIN + "/revoked.pem").out().trim());
	}

	@Test
	void revokedCertificateFailsBothChecks() throws Exception {
		Run run = run(STANDIN + "/revoked.pem");
		assertTrue(run.out().contains("OCSP FIRST CHECK: FAILED"), run.out());
		assertTrue(run.out().contains("CRL ONLY CHECK: FAILED"), run.out());
	}

	@Test
	void unreachableOcspFallsBackToCrl() throws Exception {
		// OCSP fails for this certificate while the CRL check still passes, and short output then
		// names CRL Only Validation.
		Run run = run(STANDIN + "/noocsp.pem");
		assertTrue(run.out().contains("OCSP FIRST CHECK: FAILED"), run.out());
		assertTrue(run.out().contains("CRL ONLY CHECK: PASSED"), run.out());
		assertEquals("{\"result\":\"true\",\"details\":\"CRL Only Validation\"}",
				run("--output", "short", STANDIN + "/noocsp.pem").out().trim());
	}

	@Test
	void expiredCertificate() throws Exception {
		// The stand-in's expired certificate ends on 2024-01-01 12:00 UTC.
		assertTrue(run(STANDIN + "/expired.pem").out().contains("Validation Date set to: Sun Dec 31 12:00:00 UTC 2023"));
		// Without --noshift the validation date moves to one day before the expiry noted above;
		// with it the current time is kept, the dates check fails and no testing runs.
		assertEquals("Certificate Dates not valid. Testing not performed.", run("--noshift", STANDIN + "/expired.pem").out().trim());
		assertEquals("{\"result\":\"false\",\"details\":\"End Entity Cert expired or not valid\"}",
				run("--noshift", "--output", "short", STANDIN + "/expired.pem").out().trim());
	}

	@Test
	void pathThatCannotBeBuilt() throws Exception {
		// No path can be built to the anchor from this certificate.
		assertTrue(run(STANDIN + "/stray.pem").out().contains("Certificate Path could not be built."));
		assertEquals("{\"result\":\"false\",\"details\":\"Unable to build Path\"}",
				run("--output", "short", STANDIN + "/stray.pem").out().trim());
	}

	@Test
	void inputErrorsExitWithOne() throws Exception {
		Run missingFile = run(STANDIN + "/missing.pem");
		// Input errors exit with status 1 and report on standard error instead of standard output.
		assertEquals(1, missingFile.status());
		assertTrue(missingFile.err().contains("Cannot access file"), missingFile.err());
		Run missingBundle = runWithBundleUrl("http://127.0.0.1:18080/missing.p7b", STANDIN + "/good.pem");
		assertEquals(1, missingBundle.status());
		assertTrue(missingBundle.err().contains("Unable to get bundle"), missingBundle.err());
	}

	@Test
	void helpVersionAndDebug() throws Exception {
		Run help = run("--help");
		assertEquals(0, help.status());
		assertTrue(help.out().contains("--bundle-base64"), help.out());
		Run version = run("--version");
		assertEquals(0, version.status());
		assertEquals("PathBuilder 1.2", version.out().trim());
		// Debug logging at FINE goes to standard error, leaving standard output exactly the short
		// JSON.
		Run debug = run("--debug", "--output", "short", STANDIN + "/good.pem");
		assertEquals(GOOD_SHORT, debug.out().trim());
		assertTrue(debug.err().contains("FINE: Loading trust anchor."), debug.err());
	}
}
