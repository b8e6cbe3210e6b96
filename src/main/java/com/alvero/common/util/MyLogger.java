package com.alvero.common.util;

import java.util.logging.Logger;

/**
 * Hands out the java.util.logging logger of a class.
 */
public class MyLogger {
	private MyLogger() {
	}

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}
}
