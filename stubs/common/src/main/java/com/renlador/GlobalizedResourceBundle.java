// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A resource bundle over the bundle family named in the constructor. A key the family lacks
 * gives back the key itself, so a text is never replaced by a MissingResourceException.
 */
public abstract class GlobalizedResourceBundle extends ResourceBundle {

	/** The loaded bundle, or null when the family has no bundle at all. */
	private final ResourceBundle mBundle;

	/**
	 * Loads the bundle family <code>baseName</code> for the default locale, through the class
	 * loader of the concrete subclass (which sits beside the bundle's files).
	 *
	 * @param baseName Fully qualified base name of the bundle family.
	 */
	protected GlobalizedResourceBundle(String baseName) {
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(baseName, Locale.getDefault(), getClass().getClassLoader());
		} catch (MissingResourceException e) {
			bundle = null;
		}
		mBundle = bundle;
	}

	@Override
	protected Object handleGetObject(String key) {
		if (null == key) {
			throw new NullPointerException("key is a null reference.");
		}
		if (null != mBundle && mBundle.containsKey(key)) {
			return mBundle.getObject(key);
		}
		return key;
	}

	@Override
	public Enumeration<String> getKeys() {
		return (null != mBundle) ? mBundle.getKeys() : Collections.<String>emptyEnumeration();
	}
}
