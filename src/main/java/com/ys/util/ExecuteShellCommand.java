package com.ys.util;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecuteShellCommand {
	private static final Logger log = LoggerFactory.getLogger(ExecuteShellCommand.class);

	/**
	 * Runs the command and waits for it to end. Its exit code is only logged; failing to start it
	 * or being interrupted throws IOException.
	 */
	public static void execute(String[] command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		try {
			int exitCode = process.waitFor();
			log.info("{} exited with {}", String.join(" ", command), exitCode);
		} catch (InterruptedException e) {
			process.destroy();
			throw new IOException("interrupted while running " + command[0], e);
		}
	}
}
