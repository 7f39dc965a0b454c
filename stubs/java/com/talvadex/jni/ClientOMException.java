/*
 * Stand-in: the exception of the native ClientOM library's Java face, which cannot be had here.
 * See ClientOM.java beside it and the README.
 */
package com.talvadex.jni;

public class ClientOMException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClientOMException(String message, Throwable cause) {
		super(message, cause);
	}
}
