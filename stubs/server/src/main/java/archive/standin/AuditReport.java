// Stands in for the archive server: the report that answers an audit-log query.
package archive.standin;

import com.renlador.util.Convert;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Filters the recorded events by the SAuditQueryReq conditions (session, object or event id, time
 * stamp), sorts them in the conditions' order and writes one UTF-8 line per
 * event: time, user, computer, address, event id, object id (in the requested form), message and
 * arguments, separated by tabs.
 */
final class AuditReport
{
	// Session condition types (AQSessCond).
	private static final int SESS_USER = 1;
	private static final int SESS_COMP = 2;
	private static final int SESS_ADDR = 3;

	/** 100 ns ticks from 1601-01-01 to 1970-01-01. */
	private static final long TICKS_1970 = 116444736000000000L;

	private AuditReport()
	{
	}

	static byte[] build(List<ServerState.AuditEvent> events, Rec r)
	{
		int flags = r.u8(9);
		boolean shortId = 0 != (flags & 0x08);
		int encoding = r.u8(10);

		int sessionCond = r.u8(12);
		int sessionType = (sessionCond >> 3) & 3;
		boolean sessionRange = 0 != (sessionCond & 4);
		List<String> sessions = sessionItems(r, sessionType, r.u16(13), r.u16(15));

		boolean objectRange = 0 != (r.u8(17) & 4);
		List<byte[]> objects = new ArrayList<>();
		for (int i = 0, off = r.u16(18); i < r.u16(20); i++) {
			int itemFlags = r.u8(off);
			int len = (0 == (itemFlags & 1)) ? 4 : (0 != (itemFlags & 2)) ? 24 : 32;
			objects.add(r.bytes(off, 1 + len));
			off += 1 + len;
		}

		long[] times = null;
		if (2 == r.u16(25)) {
			times = new long[] {r.i64(r.u16(23)), r.i64(r.u16(23) + 8)};
		}

		List<ServerState.AuditEvent> result = new ArrayList<>();
		for (ServerState.AuditEvent e : events) {
			if (matchesSession(e, sessionType, sessionRange, sessions) && matchesObject(e, objectRange, objects) && matchesTime(e, times)) {
				result.add(e);
			}
		}

		// The conditions' orders (1 first .. 3 third) give the sort keys.
		List<Comparator<ServerState.AuditEvent>> keys = new ArrayList<>(Arrays.asList(null, null, null));
		Comparator<ServerState.AuditEvent> bySession = Comparator.comparing(e -> nonNull(session(e, sessionType)), String.CASE_INSENSITIVE_ORDER);
		Comparator<ServerState.AuditEvent> byObject = Comparator.<ServerState.AuditEvent, String>comparing(e -> (null == e.mObjectId) ? "" : Convert.bytesToBase16(e.mObjectId)).thenComparingInt(e -> e.mEventId);
		Comparator<ServerState.AuditEvent> byTime = Comparator.comparingLong(e -> e.mTime);
		setKey(keys, sessionCond & 3, bySession);
		setKey(keys, r.u8(17) & 3, byObject);
		setKey(keys, r.u8(22) & 3, byTime);
		Comparator<ServerState.AuditEvent> order = (a, b) -> 0;
		for (Comparator<ServerState.AuditEvent> key : keys) {
			if (null != key) {
				order = order.thenComparing(key);
			}
		}
		result.sort(order);

		StringBuilder report = new StringBuilder();
		for (ServerState.AuditEvent e : result) {
			report.append(Instant.ofEpochMilli(e.mTime)).append('\t').append(nonNull(e.mUser)).append('\t').append(nonNull(e.mComputer))
				.append('\t').append(nonNull(e.mAddress)).append('\t').append(e.mEventId).append('\t').append(encode(e.mObjectId, shortId, encoding));
			for (String s : e.mMessage) {
				report.append('\t').append(s);
			}
			report.append('\n');
		}
		return report.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void setKey(List<Comparator<ServerState.AuditEvent>> keys, int order, Comparator<ServerState.AuditEvent> key)
	{
		if (1 <= order && order <= 3) {
			keys.set(order - 1, key);
		}
	}

	/**
	 * The session items at off: addresses in UTF-8, user and computer names in UTF-16LE, each
	 * ended by a NUL.
	 */
	private static List<String> sessionItems(Rec r, int type, int off, int count)
	{
		List<String> items = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			int end = off;
			if (SESS_ADDR == type) {
				while (0 != r.u8(end)) {
					end++;
				}
				items.add(new String(r.bytes(off, end - off), StandardCharsets.UTF_8));
				off = end + 1;
			}
			else {
				while (0 != r.u16(end)) {
					end += 2;
				}
				items.add(new String(r.bytes(off, end - off), StandardCharsets.UTF_16LE));
				off = end + 2;
			}
		}
		return items;
	}

	private static String session(ServerState.AuditEvent e, int type)
	{
		return (SESS_COMP == type) ? e.mComputer : (SESS_ADDR == type) ? e.mAddress : e.mUser;
	}

	private static boolean matchesSession(ServerState.AuditEvent e, int type, boolean range, List<String> items)
	{
		if (0 == type || items.isEmpty()) {
			return true;
		}
		String value = nonNull(session(e, type));
		if (range) {
			if (SESS_ADDR == type) {
				return address(items.get(0)).compareTo(address(value)) <= 0 && address(value).compareTo(address(items.get(1))) <= 0;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(items.get(0), value) <= 0 && String.CASE_INSENSITIVE_ORDER.compare(value, items.get(1)) <= 0;
		}
		for (String item : items) {
			if (item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An IPv4 address (a "/bits" suffix dropped) as a comparable number.
	 */
	private static Long address(String s)
	{
		String[] parts = s.replaceAll("/.*", "").split("\\.");
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = value << 8 | ((i < parts.length && parts[i].matches("\\d+")) ? Long.parseLong(parts[i]) & 0xFF : 0);
		}
		return value;
	}

	/**
	 * Object ids match their event's object by id or short id, event ids the event id (a range of
	 * two event ids holds the bounds).
	 */
	private static boolean matchesObject(ServerState.AuditEvent e, boolean range, List<byte[]> items)
	{
		if (items.isEmpty()) {
			return true;
		}
		if (range && 2 == items.size() && 0 == (items.get(0)[0] & 1)) {
			return eventId(items.get(0)) <= e.mEventId && e.mEventId <= eventId(items.get(1));
		}
		for (byte[] item : items) {
			if (0 == (item[0] & 1) ? eventId(item) == e.mEventId : null != e.mObjectId && Arrays.equals(item, 1, item.length, e.mObjectId, 0, item.length - 1)) {
				return true;
			}
		}
		return false;
	}

	private static int eventId(byte[] item)
	{
		return (item[1] & 0xFF) | (item[2] & 0xFF) << 8 | (item[3] & 0xFF) << 16 | item[4] << 24;
	}

	private static boolean matchesTime(ServerState.AuditEvent e, long[] times)
	{
		if (null == times) {
			return true;
		}
		long ticks = TICKS_1970 + e.mTime * 10000L;
		return times[0] <= ticks && ticks <= times[1];
	}

	/**
	 * An object id as the query asks: 24 or 32 bytes, Base16 (1), Base64 URL (2) or Base85 (3).
	 */
	private static String encode(byte[] id, boolean shortId, int encoding)
	{
		if (null == id) {
			return "";
		}
		int len = shortId ? 24 : 32;
		return (2 == encoding) ? Convert.bytesToBase64Url(id, 0, len) : (3 == encoding) ? Convert.bytesToBase85(id, 0, len) : Convert.bytesToBase16(id, 0, len);
	}

	private static String nonNull(String s)
	{
		return (null == s) ? "" : s;
	}
}
