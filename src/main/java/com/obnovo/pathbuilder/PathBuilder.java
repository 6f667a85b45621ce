/*
 * Runs the whole check. picocli fills the static options, and then run() loads the bundled trust
 * anchor and gets the intermediate bundle from a download or from --bundle-base64. It then loads
 * the end-entity certificate from a file or base64 text, chooses the validation date, builds a
 * path, validates it three ways and prints either one JSON line or a long report. Because the
 * options are static, LogHandler and BundleLoader read the debug flag straight from this class.
 * Setup failures call System.exit(1) inside run(), so they end the process before App's own exit
 * call.
 */
package com.obnovo.pathbuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertPath;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import picocli.CommandLine;

@CommandLine.Command(name = "PathBuilder", mixinStandardHelpOptions = true, version = "PathBuilder 1.2")
public class PathBuilder implements Runnable{
	@CommandLine.Option(names = {"--base64"}, description = "The certificate will be passed in as a base 64 encoded string, rather than the path to a file.")
	protected static boolean ee64Input = false;
	
	@CommandLine.Parameters(arity = "1", description = "The certificate the path starts at, either a file name (default) or a base 64 encode cert, if the --base64 option is specified")
	protected static String eeCertInput;
	
	@CommandLine.Option(names = {"--bundle-base64"}, description = "The intermediate certificates, passed in as a base 64 encoded p7c CMS.")
	protected static String bundleString = null;
	
	/**
	 * Only the exact value "short" selects the JSON line; any other value gives the long report.
	 */
	@CommandLine.Option(names = {"--output"}, description = "'short' for short output, 'long' (default) for a full report")
	protected static String output = "long";
	
	/**
	 * With this flag, an out-of-date certificate gets an immediate result line, and path building
	 * is still tried at the current date.
	 */
	@CommandLine.Option(names = {"--noshift"}, description = "By default, we will shift the date to validate expired or not yet valid certs. Set --noshift to suppress this behavior.")
	protected static boolean noshift = false;
	
	@CommandLine.Option(names = {"--debug"}, description = "Enable exhaustive debug output.")
	protected static boolean debug = false;
	
	/**
	 * If the pathbuilder.bundle.url system property is set, it replaces this default location for
	 * the intermediate bundle.
	 */
	private static String INTERMEDIATE_BUNDLE_URL = System.getProperty("pathbuilder.bundle.url", "https://playbooks.idmanagement.gov/fpki/tools/CACertificatesValidatingToFederalCommonPolicyG2.p7b");
	
	@Override
	public void run() {
		InputStream eeCertStream = null;
		X509Certificate eeCert = null;
		// Holds the lines to print. Once a stage adds a line, the outcome is fixed, and later
		// stages only add a line while the list is still empty.
		ArrayList<String> result = new ArrayList<>();
		LogHandler logHandler = LogHandler.getInstance();
		
		logHandler.debug("Loading trust anchor.");
		X509Certificate anchor = null;
		
		// The anchor is a resource at the classpath root. If it cannot be read or parsed, the
		// process exits with status 1.
		InputStream anchorStream = ClassLoader.getSystemResourceAsStream("FederalCommonPolicyCAG2.cer");
		
		try {
			anchor = LoadCert.load(anchorStream);
		} catch (Exception e) {
			logHandler.severe("Unable to load trust anchor" + e.getMessage());
			System.exit(1);
		}
		
		if (anchor == null) {
			logHandler.severe("Problem loading anchor (null value)");
			System.exit(1);
		}
		
		// Load the intermediate certs from the playbooks site or from a base64 encoded argument.
		InputStream bundle = null;
		
		// Without --bundle-base64 the bundle is downloaded, and fromURL exits by itself on any
		// failure.
		if(bundleString == null) {
			bundle = BundleLoader.fromURL(INTERMEDIATE_BUNDLE_URL);
		} else {
			bundle = BundleLoader.fromString(bundleString);

		}

		CertStore intermediateCertStore = null;
		
		if (bundle == null) {
			logHandler.severe("Error loading Intermediate Bundle");
			System.exit(1);
		} else {
			intermediateCertStore = GetCertsFromP7b.getCerts(bundle);
		}
		
		// getCerts returns null only when the bundle parsed to zero certificates.
		if (intermediateCertStore == null) {
			logHandler.severe("Intermediate Bundle holds no certificates");
			System.exit(1);
		}
		
		try {
			// Verify the certstore is readable and log the number of certs it holds.
			int num_certs = intermediateCertStore.getCertificates(null).size();
			logHandler.debug("Found " + num_certs + " certs in bundle");							
		} catch (CertStoreException e) {
			logHandler.severe("Invalid certstore");
			System.exit(1);
		}
		
		// Load end-Entity cert
		if(ee64Input) {
			logHandler.debug("Loading end-entity certificate from b64 input");
			// Invalid base64 throws IllegalArgumentException here, outside any catch in run().
			byte[] certBytes = Base64.getDecoder().decode(eeCertInput);
			eeCertStream = new ByteArrayInputStream(certBytes);
		} else {
			logHandler.debug("Loading end-entity certificate from file input");
			File eeCertfile = new File(eeCertInput);
			
			try {
			    eeCertStream = new FileInputStream(eeCertfile);
			} catch(FileNotFoundException fnfe) {
				logHandler.severe("Cannot access file at " + eeCertInput + ". " + fnfe.getMessage());
				System.exit(1);
			} catch(Exception e) {
				logHandler.severe("Error loading file at " + eeCertInput + ". " + e.getMessage());
				System.exit(1);
			}
		}

		if (eeCertStream == null) {
			logHandler.severe("Somehow the certstream is null.");
			System.exit(1);
		} else {
			try {
				eeCert = LoadCert.load(eeCertStream);
				// The stream is closed only after parsing succeeds.
				eeCertStream.close();
			} catch(Exception e) {
				logHandler.severe("Unable to load end Entity cert: " + e.getMessage());
				System.exit(1);
			}
		}
		
		// This stays the current time unless the certificate is outside its validity period and
		// --noshift is absent.
		Date pathDate = new Date();
		
		try {
			// checkValidity judges against the current time, not pathDate.
			eeCert.checkValidity();
		} catch(CertificateExpiredException | CertificateNotYetValidException e) {
			// The certificate is expired or is not valid yet. We won't be able to build a path.
			// By default, we shift the date to one day before the certificate's expiration date.
			if (noshift) {
				logHandler.severe("Certificate dates not valid and --noshift specified");
				// For example, an expired certificate with --noshift and --output short records
				// the false result here. The later build failure then adds nothing, because result
				// is no longer empty.
				if(output.equals("short")) {
					result.add(ShortOutput.getOutput("false", "End Entity Cert expired or not valid"));
				} else {
					result.add("Certificate Dates not valid. Testing not performed.");
				}				
			} else {
				logHandler.log("Current datetime not within certificate validity period. Shifting the date for the tests.");
				pathDate = SetValidationDate.setDate(eeCert);
			}
		}
		
		// Build Path
		CertPath certPath = null;
		
		// Any build failure leaves certPath null. Short output records a failure unless a result
		// already exists; in long mode the failure is logged, and the report, when produced,
		// states that no path was built.
		try {
			certPath = BuildCertPaths.buildPath(eeCert, anchor, intermediateCertStore, pathDate);
		} catch(Exception e) {
			if (output.equals("short")) {
				if(result.size() == 0) {
					result.add(ShortOutput.getOutput("false", "Unable to build Path"));		
				}
			} else {
				logHandler.log("Unable to build Path");
			}
		}

		// Validate Paths with three different modes and store the results in a hash.
		HashMap<String, ValidationResultRecord> results = new HashMap<>();
		
				
		if((certPath != null)) {
			try {
				// If one run throws, the runs after it are skipped and their keys stay absent.
				results.put("ocspFirst", ValidateCertPathsOCSPFirst.validate(certPath, anchor, eeCert, pathDate));
				results.put("crlOnly", ValidateCertPathsCRLOnly.validate(certPath, anchor, eeCert, pathDate));
				results.put("noCheck", ValidateCertPathsNoRevocation.validate(certPath, anchor, eeCert, pathDate));
			} catch(Exception e) {
				logHandler.log("Error trying to validate paths: " + e.getMessage());
			}
		}
		
		// If the result hasn't been set yet, set it via one of these options.
		if(result.size() == 0) {
			if (output.equals("short")) {
				// A present OCSP-first record with a result wins, then CRL-only. The no-revocation
				// run never makes the short result true.
				if ((results.get("ocspFirst") != null) && (!results.get("ocspFirst").noResult())) {
					result.add(ShortOutput.getOutput("true", "OCSP first Validation"));
				} else if ((results.get("crlOnly") != null) && (!results.get("crlOnly").noResult())) {
					result.add(ShortOutput.getOutput("true", "CRL Only Validation"));
				} else {
					result.add(ShortOutput.getOutput("false", "Path Built but could not be validated"));
				}			
			} else if (!output.equals("short")){
				// The report's lines replace result, which is still empty at this point.
				result = new PathbuilderReport(anchor, certPath, pathDate, results).getReport();
			} else {
				result.add(ShortOutput.getOutput("false", "Unknown Error"));
			}
		}

		for (String string : result) {
			System.out.println(string);
		}		
	}
}
