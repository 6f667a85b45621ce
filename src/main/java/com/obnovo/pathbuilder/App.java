package com.obnovo.pathbuilder;

import picocli.CommandLine;

// The App class is the main entry point to the application.
public class App {
	public static void main(String[] args) {
		// Use picocli to parse the command line arguments
		int exitCode = new CommandLine(new PathBuilder()).execute(args);
		// picocli's exit code from execute becomes the process exit status.
		System.exit(exitCode);
	}
}
