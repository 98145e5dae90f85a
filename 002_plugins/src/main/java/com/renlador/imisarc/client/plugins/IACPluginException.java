/*
 * Checked exception for plugin loading errors; its constructors can format the message with
 * MessageFormat and attach a cause.
 */
package com.renlador.imisarc.client.plugins;

import java.text.MessageFormat;

public class IACPluginException extends Exception {

	private static final long serialVersionUID = -1851003571587875148L;

	public IACPluginException() {

	}

	public IACPluginException(String message) {
		super(message);
	}

	public IACPluginException(String message, Object arg0) {
		// Doubled quotes become literal quotes, so "invalid ''{0}''." with "1.2" gives "invalid
		// '1.2'.".
		super(MessageFormat.format(message, arg0));
	}

	public IACPluginException(String message, Object... args) {
		super(MessageFormat.format(message, args));
	}

	/**
	 * A Throwable passed second binds here as the cause rather than as a format argument.
	 */
	public IACPluginException(String message, Throwable cause) {
		super(message, cause);
	}

	public IACPluginException(String message, Throwable cause, Object arg0) {
		super(MessageFormat.format(message, arg0), cause);
	}

	public IACPluginException(String message, Throwable cause, Object... args) {
		super(MessageFormat.format(message, args), cause);
	}

	public IACPluginException(Throwable cause) {
		super(cause);
	}
}
