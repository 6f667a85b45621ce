/*
 * Formats a result flag and a details text as a one-line JSON object.
 */
package com.obnovo.pathbuilder;

public class ShortOutput {
	protected static String getOutput(String result, String details) {
		return "{\"result\":\"" + result +"\",\"details\":\"" + details + "\"}";
	}
}
