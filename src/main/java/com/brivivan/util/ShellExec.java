/*
 * Runs an external command without a shell and stores its merged stdout and stderr in a static
 * field that getResults reads. A message string is also held statically for callers to set and
 * read. Both fields are shared by every caller, so the result belongs to whichever executeCommand
 * call finished last.
 */
package com.brivivan.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Runs a command line (split on white space, as ProcessExecutor does) and keeps its output.
 */
public class ShellExec {

	private static final Logger log = Logger.getLogger(ShellExec.class);
	private static String message;
	private static String results;

	public static void setMessage(String msg) {
		message = msg;
	}

	public static String getMessage() {
		return message;
	}

	public static String getResults() {
		return results;
	}

	public static void executeCommand(String command) {
		StringBuilder output = new StringBuilder();
		try {
			// Splitting on runs of whitespace does not keep quoted arguments together: a 'b c'
			// becomes three words.
			Process process = new ProcessBuilder(command.trim().split("\\s+")).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				output.append(line).append('\n');
			}
			reader.close();
			process.waitFor();
		} catch (Exception e) {
			log.error("executeCommand - " + command + ": " + e.getMessage());
			output.append(e.getMessage());
		}
		results = output.toString();
	}
}
