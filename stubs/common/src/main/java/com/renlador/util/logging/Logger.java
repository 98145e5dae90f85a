// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util.logging;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * A {@link java.util.logging.Logger} owned by one caller. It is not registered with the
 * LogManager and has no parent, so it writes only to the handlers added to it.
 * <ul>
 * <li>info, warn and logEntry take keys of the resource bundle named in the constructor (a text
 * that is not a key, or a missing bundle, stands for itself); debug takes patterns. Either text
 * is formatted with {@link MessageFormat}.</li>
 * <li>Levels: entering/exiting FINER, debug FINE, info INFO, warn WARNING, error SEVERE;
 * logEntry and logError take the level from the caller.</li>
 * </ul>
 */
public class Logger extends java.util.logging.Logger {

	private static final Object[] NO_PARAMS = new Object[0];

	private final String mBundleName;
	private ResourceBundle mBundle;
	private boolean mBundleLoaded;

	/**
	 * @param name       The logger name, shown as the logger of each record.
	 * @param bundleName Base name of the bundle holding the info, warn and logEntry texts.
	 */
	protected Logger(String name, String bundleName) {
		// The bundle is kept here and not handed to the superclass, which would fail on a
		// missing bundle.
		super(name, null);
		mBundleName = bundleName;
	}

	public void entering(Object source, String method) {
		entering(className(source), method);
	}

	public void entering(Object source, String method, Object param) {
		entering(className(source), method, param);
	}

	public void entering(Object source, String method, Object[] params) {
		entering(className(source), method, params);
	}

	public void exiting(Object source, String method) {
		exiting(className(source), method);
	}

	public void exiting(Object source, String method, Object result) {
		exiting(className(source), method, result);
	}

	public void info(Object source, String method, String key) {
		info(source, method, key, NO_PARAMS);
	}

	public void info(Object source, String method, String key, Object[] params) {
		if (isLoggable(Level.INFO)) {
			logp(Level.INFO, className(source), method, format(getText(key), params));
		}
	}

	public void debug(Object source, String method, String pattern, Object[] params) {
		if (isLoggable(Level.FINE)) {
			logp(Level.FINE, className(source), method, format(pattern, params));
		}
	}

	public void warn(Object source, String method, Throwable thrown) {
		logp(Level.WARNING, className(source), method, describe(thrown), thrown);
	}

	public void warn(Object source, String method, String key, Object[] params) {
		if (isLoggable(Level.WARNING)) {
			logp(Level.WARNING, className(source), method, format(getText(key), params));
		}
	}

	public void error(Object source, String method, Throwable thrown) {
		logp(Level.SEVERE, className(source), method, describe(thrown), thrown);
	}

	public void logEntry(Level level, String sourceClass, String method, String pattern) {
		logEntry(level, sourceClass, method, pattern, NO_PARAMS);
	}

	public void logEntry(Level level, String sourceClass, String method, String pattern, Object param) {
		logEntry(level, sourceClass, method, pattern, new Object[] {param});
	}

	public void logEntry(Level level, String sourceClass, String method, String pattern, Object[] params) {
		if (isLoggable(level)) {
			logp(level, sourceClass, method, format(getText(pattern), params));
		}
	}

	public void logError(Level level, String sourceClass, String method, Throwable thrown) {
		logp(level, sourceClass, method, describe(thrown), thrown);
	}

	private static String className(Object source) {
		if (null == source) {
			return null;
		}
		return (source instanceof Class) ? ((Class<?>) source).getName() : source.getClass().getName();
	}

	private static String describe(Throwable thrown) {
		return (null == thrown) ? null : thrown.toString();
	}

	private static String format(String pattern, Object[] params) {
		if (null == pattern) {
			return null;
		}
		try {
			return MessageFormat.format(pattern, (null == params) ? NO_PARAMS : params);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}

	/**
	 * The bundle text for a key, or the key itself. The bundle is looked up once, on first use.
	 */
	private synchronized String getText(String key) {
		if (!mBundleLoaded) {
			mBundleLoaded = true;
			if (null != mBundleName) {
				try {
					mBundle = ResourceBundle.getBundle(mBundleName, Locale.getDefault(), getClass().getClassLoader());
				} catch (MissingResourceException e) {
					mBundle = null;
				}
			}
		}
		if (null != key && null != mBundle && mBundle.containsKey(key)) {
			return mBundle.getString(key);
		}
		return key;
	}
}
