// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * A {@link DataInput} that reads multi-byte values least significant byte first. The end of the
 * stream in the middle of a value throws {@link EOFException}. {@link #readUTF()} reads a
 * little-endian length followed by modified UTF-8.
 */
public class LittleEndianDataInputStream extends FilterInputStream implements DataInput {

	private final byte[] mScratch = new byte[8];

	public LittleEndianDataInputStream(InputStream in) {
		super(in);
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		if (0 > off || 0 > len || off + len > b.length) {
			throw new IndexOutOfBoundsException("off/len lie outside b.");
		}
		int done = 0;
		while (done < len) {
			int n = in.read(b, off + done, len - done);
			if (0 > n) {
				throw new EOFException();
			}
			done += n;
		}
	}

	/**
	 * Skips up to <code>n</code> bytes; fewer when the stream ends or skips nothing.
	 *
	 * @return The number of bytes skipped.
	 */
	@Override
	public int skipBytes(int n) throws IOException {
		int done = 0;
		long skipped;
		while (done < n && 0 < (skipped = in.skip(n - done))) {
			done += (int) skipped;
		}
		return done;
	}

	@Override
	public boolean readBoolean() throws IOException {
		return 0 != readUnsignedByte();
	}

	@Override
	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		int b = in.read();
		if (0 > b) {
			throw new EOFException();
		}
		return b;
	}

	@Override
	public short readShort() throws IOException {
		return (short) readUnsignedShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		readFully(mScratch, 0, 2);
		return (mScratch[0] & 0xFF) | ((mScratch[1] & 0xFF) << 8);
	}

	@Override
	public char readChar() throws IOException {
		return (char) readUnsignedShort();
	}

	@Override
	public int readInt() throws IOException {
		readFully(mScratch, 0, 4);
		return (mScratch[0] & 0xFF) | ((mScratch[1] & 0xFF) << 8) | ((mScratch[2] & 0xFF) << 16) | ((mScratch[3] & 0xFF) << 24);
	}

	@Override
	public long readLong() throws IOException {
		readFully(mScratch, 0, 8);
		long result = 0;
		for (int i = 7; 0 <= i; i--) {
			result = (result << 8) | (mScratch[i] & 0xFF);
		}
		return result;
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	/**
	 * Reads bytes as ISO-8859-1 characters up to a line end (LF, CR or CR LF, not returned).
	 *
	 * @return The line, or null at the end of the stream.
	 */
	@Override
	public String readLine() throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while (0 <= (c = in.read())) {
			if ('\n' == c) {
				return line.toString();
			}
			if ('\r' == c) {
				// A CR LF pair is one line end; anything else after CR is put back.
				if (!(in instanceof PushbackInputStream)) {
					in = new PushbackInputStream(in);
				}
				int next = in.read();
				if ('\n' != next && 0 <= next) {
					((PushbackInputStream) in).unread(next);
				}
				return line.toString();
			}
			line.append((char) c);
		}
		return (0 == line.length()) ? null : line.toString();
	}

	/**
	 * Reads a string written by {@link LittleEndianDataOutputStream#writeUTF(String)}: an
	 * unsigned 16-bit little-endian byte count, then modified UTF-8.
	 */
	@Override
	public String readUTF() throws IOException {
		// The JDK's decoder reads the length through this stream's readUnsignedShort.
		return DataInputStream.readUTF(this);
	}
}
