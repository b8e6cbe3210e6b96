package com.alvero.ejforum.common;

/**
 * A failure whose message is shown to the user.
 */
public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(String message) {
		super(message);
	}
}
