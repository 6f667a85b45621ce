/*
 * Builds CommandLineArgumentsArgs4j straight from an argument array and reads its public fields to
 * check how each option is parsed.
 */
package com.obnovo.pathbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandLineArgumentsArgs4jTest {
	@Test
	void parsesItsOptions() throws Exception {
		CommandLineArgumentsArgs4j arguments = new CommandLineArgumentsArgs4j(
				new String[] { "--cert-file", "ee.pem", "--bundle-base64", "MIIB", "--short-output", "--debug" });
		assertEquals("ee.pem", arguments.eeCertFileName);
		assertEquals("MIIB", arguments.bundleString);
		assertTrue(arguments.shortOutput);
		assertTrue(arguments.debug);
		// Options that are not given keep their default of false.
		assertFalse(arguments.shiftDate);
		assertFalse(arguments.readFromStdin);
	}
}
