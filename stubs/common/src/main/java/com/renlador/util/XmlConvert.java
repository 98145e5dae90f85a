// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between Java values and their XML Schema text forms.
 * <ul>
 * <li>The unsigned <code>toString</code> forms print the bit pattern as an unsigned number; the
 * unsigned parsers give that bit pattern back (<code>"65535"</code> is <code>(short) -1</code>).</li>
 * <li>Number parsers throw only {@link NumberFormatException}; {@link #toBoolean(String)} and
 * {@link #toCalendar(String)} throw {@link ParseException}.</li>
 * <li>Date patterns follow {@link SimpleDateFormat}, except that an unquoted <code>T</code> or
 * <code>Z</code> is a literal letter; dates are written in UTC (so <code>Z</code> is right).</li>
 * <li>Doubles use <code>INF</code>, <code>-INF</code> and <code>NaN</code>.</li>
 * </ul>
 */
public final class XmlConvert {

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/** The pattern of {@link #toString(Calendar)}: xs:dateTime in UTC, whole seconds. */
	private static final String PATTERN_DATE_TIME = "yyyy-MM-ddTHH:mm:ssZ";

	private static final String DATE = "(\\d{4,})-(\\d{2})-(\\d{2})";
	private static final String TIME = "(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?";
	private static final String ZONE = "(Z|[+-]\\d{2}:\\d{2})?";
	private static final Pattern DATE_TIME_FORMAT = Pattern.compile(DATE + "(?:T" + TIME + ")?" + ZONE);
	private static final Pattern TIME_FORMAT = Pattern.compile(TIME + ZONE);

	private XmlConvert() {
	}

	public static String toString(boolean value) {
		return value ? "true" : "false";
	}

	public static String toString(byte value) {
		return Byte.toString(value);
	}

	public static String toString(short value) {
		return Short.toString(value);
	}

	public static String toString(short value, boolean unsigned) {
		return unsigned ? Integer.toString(value & 0xFFFF) : Short.toString(value);
	}

	public static String toString(int value) {
		return Integer.toString(value);
	}

	public static String toString(int value, boolean unsigned) {
		return unsigned ? Integer.toUnsignedString(value) : Integer.toString(value);
	}

	public static String toString(long value) {
		return Long.toString(value);
	}

	public static String toString(long value, boolean unsigned) {
		return unsigned ? Long.toUnsignedString(value) : Long.toString(value);
	}

	public static String toString(BigInteger value) {
		return value.toString();
	}

	public static String toString(BigDecimal value) {
		return value.toPlainString();
	}

	public static String toString(double value) {
		if (Double.isNaN(value)) {
			return "NaN";
		}
		if (Double.isInfinite(value)) {
			return (0 < value) ? "INF" : "-INF";
		}
		return Double.toString(value);
	}

	/**
	 * @return The value as xs:dateTime in UTC, e.g. <code>2019-04-01T12:00:00Z</code>.
	 */
	public static String toString(Calendar value) {
		return toString(value, PATTERN_DATE_TIME);
	}

	/**
	 * @param pattern A {@link SimpleDateFormat} pattern in which unquoted <code>T</code> and
	 *                <code>Z</code> stand for themselves.
	 * @return The value formatted in UTC.
	 */
	public static String toString(Calendar value, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(quoteLiterals(pattern), Locale.ROOT);
		format.setTimeZone(UTC);
		return format.format(value.getTime());
	}

	/**
	 * Accepts <code>true</code>, <code>false</code>, <code>1</code> and <code>0</code>.
	 */
	public static boolean toBoolean(String s) throws ParseException {
		String text = (null == s) ? null : s.trim();
		if ("true".equals(text) || "1".equals(text)) {
			return true;
		}
		if ("false".equals(text) || "0".equals(text)) {
			return false;
		}
		throw new ParseException("Invalid boolean text: \"" + s + "\".", 0);
	}

	public static byte toByte(String s) {
		return Byte.parseByte(s.trim());
	}

	public static short toShort(String s) {
		return Short.parseShort(s.trim());
	}

	public static int toInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static long toLong(String s) {
		return Long.parseLong(s.trim());
	}

	/**
	 * @return The bit pattern of an unsigned 16-bit number (0 to 65535).
	 */
	public static short toUShort(String s) {
		int value = Integer.parseInt(s.trim());
		if (0 > value || 0xFFFF < value) {
			throw new NumberFormatException("Value out of range. Value:\"" + s + "\"");
		}
		return (short) value;
	}

	/**
	 * @return The bit pattern of an unsigned 32-bit number (0 to 4294967295).
	 */
	public static int toUInt(String s) {
		return Integer.parseUnsignedInt(s.trim());
	}

	/**
	 * @return The bit pattern of an unsigned 64-bit number (0 to 18446744073709551615).
	 */
	public static long toULong(String s) {
		return Long.parseUnsignedLong(s.trim());
	}

	public static BigInteger toBigInteger(String s) {
		return new BigInteger(s.trim());
	}

	public static BigDecimal toBigDecimal(String s) {
		return new BigDecimal(s.trim());
	}

	public static double toDouble(String s) {
		String text = s.trim();
		switch (text) {
			case "INF":
				return Double.POSITIVE_INFINITY;
			case "-INF":
				return Double.NEGATIVE_INFINITY;
			case "NaN":
				return Double.NaN;
			default:
				return Double.parseDouble(text);
		}
	}

	/**
	 * Reads xs:dateTime, xs:date or xs:time text. Without a time zone the text is taken as UTC;
	 * the result carries the zone of the text. An xs:time lies on 1970-01-01.
	 */
	public static Calendar toCalendar(String s) throws ParseException {
		String text = s.trim();
		int year = 1970;
		int month = 1;
		int day = 1;
		String hour = null;
		String minute = null;
		String second = null;
		String fraction = null;
		String zone;

		Matcher m = DATE_TIME_FORMAT.matcher(text);
		if (m.matches()) {
			year = Integer.parseInt(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = m.group(4);
			minute = m.group(5);
			second = m.group(6);
			fraction = m.group(7);
			zone = m.group(8);
		} else {
			m = TIME_FORMAT.matcher(text);
			if (!m.matches()) {
				throw new ParseException("Invalid date/time text: \"" + s + "\".", 0);
			}
			hour = m.group(1);
			minute = m.group(2);
			second = m.group(3);
			fraction = m.group(4);
			zone = m.group(5);
		}

		TimeZone timeZone = (null == zone || "Z".equals(zone)) ? UTC : TimeZone.getTimeZone("GMT" + zone);
		GregorianCalendar result = new GregorianCalendar(timeZone, Locale.ROOT);
		result.clear();
		result.setLenient(false);
		result.set(year, month - 1, day);
		boolean endOfDay = false;
		if (null != hour) {
			int h = Integer.parseInt(hour);
			int millis = (null == fraction) ? 0 : Integer.parseInt((fraction + "00").substring(0, 3));
			// 24:00:00 is the end of the day, i.e. 00:00:00 of the next one.
			endOfDay = 24 == h && "00".equals(minute) && "00".equals(second) && 0 == millis;
			result.set(Calendar.HOUR_OF_DAY, endOfDay ? 0 : h);
			result.set(Calendar.MINUTE, Integer.parseInt(minute));
			result.set(Calendar.SECOND, Integer.parseInt(second));
			result.set(Calendar.MILLISECOND, millis);
		}
		try {
			result.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			ParseException pe = new ParseException("Invalid date/time text: \"" + s + "\".", 0);
			pe.initCause(e);
			throw pe;
		}
		if (endOfDay) {
			result.add(Calendar.DAY_OF_MONTH, 1);
		}
		return result;
	}

	/**
	 * Quotes each unquoted <code>T</code> and <code>Z</code> of a date pattern.
	 */
	private static String quoteLiterals(String pattern) {
		StringBuilder result = new StringBuilder(pattern.length() + 8);
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if ('\'' == c) {
				quoted = !quoted;
				result.append(c);
			} else if (!quoted && ('T' == c || 'Z' == c)) {
				result.append('\'').append(c).append('\'');
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}
}
