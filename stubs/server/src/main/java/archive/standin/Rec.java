// Stands in for the archive server: one binary record of the wire (laid out as the client's Records).
package archive.standin;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A record as bytes: rLen u32 at 0, the id word W at 4 (except SAuditQueryRsp), then the fields
 * at fixed little-endian offsets. The same class reads requests and builds responses.
 */
final class Rec
{
	// Parts of the id word W.
	static final int W_ID = 0xFFFFF;
	static final int W_GROUP_G1 = 1 << 22;
	static final int W_SHORTID = 1 << 28;
	static final int W_BITS64 = 1 << 29;

	// Request ids (RequestId values).
	static final int CONN_OPEN = 0x1000;
	static final int CONN_CLOSE = 0x2000;
	static final int CONN_INFO = 0x4000;
	static final int AUDIT_LOG = 0x6000;
	static final int AUDIT_QUERY = 0x7000;
	static final int TRAN_READ = 0x10000;
	static final int TRAN_CLOSE = 0x40000;
	static final int TRAN_SEEK = 0x80000;
	static final int OBJ_CREATE = 0x1;
	static final int OBJ_OPEN = 0x2;
	static final int OBJ_CLOSE = 0x4;
	static final int OBJ_READ = 0x8;
	static final int OBJ_WRITE = 0x10;
	static final int OBJ_UPDATE = 0x20;
	static final int OBJ_SEEK = 0x80;
	static final int OBJ_REMOVE = 0x100;
	static final int OBJ_MOVE = 0x200;
	static final int OBJ_EXT_ID = 0x400;

	private final byte[] mBytes;
	private final ByteBuffer mBuffer;

	private Rec(byte[] bytes)
	{
		mBytes = bytes;
		mBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Reads one record; null at a clean end of the stream.
	 */
	static Rec read(InputStream in) throws IOException
	{
		byte[] head = new byte[4];
		int n = in.readNBytes(head, 0, 4);
		if (0 == n) {
			return null;
		}
		if (4 != n) {
			throw new EOFException("Record cut short.");
		}
		int size = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt();
		if (8 > size || 0x1000000 < size) {
			throw new IOException("Invalid record length " + size + ".");
		}
		byte[] bytes = new byte[size];
		System.arraycopy(head, 0, bytes, 0, 4);
		if (size - 4 != in.readNBytes(bytes, 4, size - 4)) {
			throw new EOFException("Record cut short.");
		}
		return new Rec(bytes);
	}

	/**
	 * A new record of the given size with rLen and the id word set.
	 */
	static Rec make(int size, int w)
	{
		Rec r = new Rec(new byte[size]);
		r.i32(0, size).i32(4, w);
		return r;
	}

	int size()
	{
		return mBytes.length;
	}

	int w()
	{
		return mBuffer.getInt(4);
	}

	int id()
	{
		return w() & W_ID;
	}

	boolean isShortId()
	{
		return 0 != (w() & W_SHORTID);
	}

	int u8(int off)
	{
		return mBytes[off] & 0xFF;
	}

	int u16(int off)
	{
		return mBuffer.getShort(off) & 0xFFFF;
	}

	int i32(int off)
	{
		return mBuffer.getInt(off);
	}

	long i64(int off)
	{
		return mBuffer.getLong(off);
	}

	byte[] bytes(int off, int len)
	{
		return Arrays.copyOfRange(mBytes, off, off + len);
	}

	/**
	 * The bytes from off to the end of the record.
	 */
	byte[] tail(int off)
	{
		return Arrays.copyOfRange(mBytes, Math.min(off, mBytes.length), mBytes.length);
	}

	/**
	 * Text up to the first NUL within len bytes.
	 */
	String text(int off, int len)
	{
		int end = off;
		while (end < off + len && end < mBytes.length && 0 != mBytes[end]) {
			end++;
		}
		return new String(mBytes, off, end - off, StandardCharsets.UTF_8);
	}

	Rec u8(int off, int v)
	{
		mBytes[off] = (byte) v;
		return this;
	}

	Rec i32(int off, int v)
	{
		mBuffer.putInt(off, v);
		return this;
	}

	Rec i64(int off, long v)
	{
		mBuffer.putLong(off, v);
		return this;
	}

	/**
	 * Copies src to off, cut to the record's end.
	 */
	Rec bytes(int off, byte[] src)
	{
		System.arraycopy(src, 0, mBytes, off, Math.min(src.length, mBytes.length - off));
		return this;
	}

	void write(OutputStream out) throws IOException
	{
		out.write(mBytes);
	}

	/**
	 * The UTF-16LE strings of an audit message (message, then arguments), each ended by a NUL.
	 */
	static String[] utf16Strings(byte[] data, int off, int len)
	{
		List<String> result = new ArrayList<>();
		int start = off;
		for (int i = off; i + 1 < off + len; i += 2) {
			if (0 == data[i] && 0 == data[i + 1]) {
				result.add(new String(data, start, i - start, StandardCharsets.UTF_16LE));
				start = i + 2;
			}
		}
		return result.toArray(new String[0]);
	}
}
