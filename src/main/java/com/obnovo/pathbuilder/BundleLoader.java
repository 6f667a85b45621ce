/*
 * Turns the intermediate bundle into an InputStream, either through an HTTP GET on the given URL
 * or by base64-decoding a string. Download problems end the process with status 1 instead of
 * returning, so fromURL only ever returns the body of a 200 response.
 */
package com.obnovo.pathbuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class BundleLoader {
	/**
	 * Holds the last downloaded response body; fromString leaves it untouched.
	 */
	private static InputStream bundle = null;
	
	protected static InputStream fromURL(String URLString) {
		HttpRequest bundleRequest = null;
		HttpClient bundleClient = null;
		HttpResponse<InputStream> bundleResponse = null;
		ConsoleHandler consoleLog = new ConsoleHandler();
		
		// Each call creates its own handler, so the debug flag is read at call time. Without the
		// flag, the handler keeps its configured level, INFO by default, which drops the FINE
		// message below.
		if(PathBuilder.debug) {
			consoleLog.setLevel(Level.ALL);
		}
		
		consoleLog.publish(new LogRecord(Level.FINE, "Downloading certificate bundle from playbooks site."));
		// If the bundle is not provided as a string arg, then download it from playbooks.
		URI bundleUri = null;
		
		try {
			bundleUri = new URI(URLString);
		} catch(URISyntaxException e) {
			consoleLog.publish(new LogRecord(Level.SEVERE, "Problem creating URI from constant string: " + URLString));
			System.exit(1);
		}
		
		bundleRequest = HttpRequest.newBuilder(bundleUri).build();
		bundleClient = HttpClient.newHttpClient();
		
		// Retrieve the InputStream containing the certificates
		// in the PKCS7 format sent back from the HTTP request.
		try {
			bundleResponse = bundleClient.send(bundleRequest, HttpResponse.BodyHandlers.ofInputStream());
		} catch(IOException | InterruptedException e) {
			consoleLog.publish(new LogRecord(Level.SEVERE, "Unable to get bundle from playbooks site: " + e.getMessage()));
			System.exit(1);
		}
		
		
		// Only status 200 is accepted. Any other code exits with status 1, and the default client
		// does not follow redirects.
		if (bundleResponse.statusCode() == 200) {
			bundle = bundleResponse.body();
		} else {
			consoleLog.publish(new LogRecord(Level.SEVERE, "Unable to get bundle from playbooks site."));
			System.exit(1);
		}
		return bundle;
	}
	
	protected static InputStream fromString(String bundleString) {
		ConsoleHandler consoleLog = new ConsoleHandler();
		
		if(PathBuilder.debug) {
			consoleLog.setLevel(Level.ALL);
		}

		consoleLog.publish(new LogRecord(Level.FINE, "Loading end-entity certificate from b64 input"));
		// This uses the basic base64 alphabet, so line breaks or URL-safe characters in the input
		// make decode throw IllegalArgumentException, which is not caught here.
		byte[] certBytes = Base64.getDecoder().decode(bundleString);
		return new ByteArrayInputStream(certBytes);
	}
}
