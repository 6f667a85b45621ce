/*
 * Declares args4j options for the certificate source, the bundle, the output form and date
 * handling, and parses the given arguments into these fields in the constructor. On any parse
 * error it prints the error, a usage line and the option list to stderr, then exits with status 1,
 * so a constructed object always holds successfully parsed values.
 */
package com.obnovo.pathbuilder;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class CommandLineArgumentsArgs4j {
	@Option(name = "-h", aliases = { "--help" }, help = true)
	protected boolean help;

	/**
	 * args4j rejects --stdin together with either of the other two certificate sources; the pair
	 * --cert-base64 and --cert-file is not restricted against each other.
	 */
	@Option(name = "--stdin", forbids = { "--cert-base64", "--cert-file" }, usage = "Specify that the certificate will be provided on stdin, rather then provided in a file")
	protected boolean readFromStdin;

	@Option(name = "--cert-base64", usage = "Provide the certificate on the command line with base64 encoding")
	protected String eeCertString;

	@Option(name = "--cert-file", usage = "Provide the path to a certificate file")
	protected String eeCertFileName;

	@Option(name = "--bundle-base64", usage = "Provide the p7c bundle of intermediates as a base64 encoded string")
	protected String bundleString;

	@Option(name = "--short-output", usage = "Print a shortened JSON version of the results rather than the full report.")
	protected boolean shortOutput = false;

	@Option(name = "--shift-date", usage = "If certificate is expired or not yet valid, shift the path processing date to a different date. If this flag is not specified, the utility will exit with an error if the cert is not valid.")
	protected boolean shiftDate = false;

	@Option(name = "--debug", usage = "Enable exhaustive logging.")
	protected boolean debug = false;

	public CmdLineParser parser = new CmdLineParser(this);

	public CommandLineArgumentsArgs4j(String[] args) throws CmdLineException {
		try {
			parser.parseArgument(args);
			
		} catch (CmdLineException cme) {
			// Print short help message if valid params not provided
			System.err.println(cme.getMessage());
			System.err.println("java -jar pathbuilder-1.2.jar [options ...]");
			parser.printUsage(System.err);
			System.exit(1);
		}
	}
}
