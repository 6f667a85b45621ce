/*
 * Lazily created shared console logger whose three methods publish SEVERE, INFO and FINE records.
 */
package com.obnovo.pathbuilder;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class LogHandler {
	private static LogHandler INSTANCE;
	private ConsoleHandler consoleLog;
	
	private LogHandler() {
		consoleLog = new ConsoleHandler();
		// The level is fixed on the first getInstance call, so PathBuilder.debug must already be
		// parsed by then. At INFO, debug() messages are dropped.
		if (PathBuilder.debug) {
			consoleLog.setLevel(Level.ALL);
		} else {
			consoleLog.setLevel(Level.INFO);
		}
	}
	
	public static LogHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new LogHandler();
        }
        return INSTANCE;	
	}
	
	protected void severe(String message) {
		consoleLog.publish(new LogRecord(Level.SEVERE, message));
	}
	
	protected void log(String message) {
		consoleLog.publish(new LogRecord(Level.INFO, message));
	}
	
	protected void debug(String message) {
		consoleLog.publish(new LogRecord(Level.FINE, message));
	}
}
