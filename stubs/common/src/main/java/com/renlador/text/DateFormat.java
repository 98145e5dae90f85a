// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.text;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting in the default time zone, for trace and log texts.
 */
public final class DateFormat {

	/** The pattern of {@link #format(Date)}. */
	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS z";

	private DateFormat() {
	}

	/**
	 * @return The date as e.g. <code>2019-04-01 12:00:00.000 CEST</code>.
	 */
	public static String format(Date date) {
		return format(date, DEFAULT_PATTERN);
	}

	/**
	 * @param pattern A {@link SimpleDateFormat} pattern.
	 */
	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
