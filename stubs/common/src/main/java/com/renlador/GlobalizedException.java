// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A checked exception whose message is a text from a resource bundle, formatted with
 * {@link MessageFormat} and the given arguments. When the bundle lacks the key, the key itself
 * is the pattern (callers also pass literal or pre-formatted text as the key).
 */
public class GlobalizedException extends Exception {

	private static final long serialVersionUID = -2641553620418046387L;

	public GlobalizedException(ResourceBundle resources, String key) {
		super(format(resources, key, new Object[0]));
	}

	public GlobalizedException(ResourceBundle resources, String key, Object arg0) {
		super(format(resources, key, new Object[] {arg0}));
	}

	public GlobalizedException(ResourceBundle resources, String key, Object... args) {
		super(format(resources, key, args));
	}

	public GlobalizedException(ResourceBundle resources, String key, Throwable cause) {
		super(format(resources, key, new Object[0]), cause);
	}

	public GlobalizedException(ResourceBundle resources, String key, Throwable cause, Object arg0) {
		super(format(resources, key, new Object[] {arg0}), cause);
	}

	public GlobalizedException(ResourceBundle resources, String key, Throwable cause, Object... args) {
		super(format(resources, key, args), cause);
	}

	/**
	 * Looks the key up and formats the text. A text that is not a valid pattern is returned as
	 * it stands.
	 */
	private static String format(ResourceBundle resources, String key, Object[] args) {
		if (null == key) {
			return null;
		}
		String pattern = key;
		if (null != resources) {
			try {
				pattern = resources.getString(key);
			} catch (MissingResourceException e) {
				pattern = key;
			}
		}
		try {
			return MessageFormat.format(pattern, (null == args) ? new Object[0] : args);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}
}
