// Stands in for the maker's utility library (com.renlador): only what the client calls.
package com.renlador.io;

import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * A {@link DataOutput} that writes multi-byte values least significant byte first. Nothing is
 * flushed unless {@link #flush()} is called. {@link #writeUTF(String)} writes a little-endian
 * length followed by modified UTF-8.
 */
public class LittleEndianDataOutputStream extends FilterOutputStream implements DataOutput {

	private final byte[] mScratch = new byte[8];

	public LittleEndianDataOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException {
		out.write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		out.write(v ? 1 : 0);
	}

	@Override
	public void writeByte(int v) throws IOException {
		out.write(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		mScratch[0] = (byte) v;
		mScratch[1] = (byte) (v >>> 8);
		out.write(mScratch, 0, 2);
	}

	@Override
	public void writeChar(int v) throws IOException {
		writeShort(v);
	}

	@Override
	public void writeInt(int v) throws IOException {
		mScratch[0] = (byte) v;
		mScratch[1] = (byte) (v >>> 8);
		mScratch[2] = (byte) (v >>> 16);
		mScratch[3] = (byte) (v >>> 24);
		out.write(mScratch, 0, 4);
	}

	@Override
	public void writeLong(long v) throws IOException {
		for (int i = 0; i < 8; i++) {
			mScratch[i] = (byte) (v >>> (8 * i));
		}
		out.write(mScratch, 0, 8);
	}

	@Override
	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	@Override
	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Writes the low byte of each character.
	 */
	@Override
	public void writeBytes(String s) throws IOException {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		out.write(b, 0, b.length);
	}

	/**
	 * Writes each character as two bytes, low byte first.
	 */
	@Override
	public void writeChars(String s) throws IOException {
		byte[] b = new byte[2 * s.length()];
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			b[2 * i] = (byte) c;
			b[2 * i + 1] = (byte) (c >>> 8);
		}
		out.write(b, 0, b.length);
	}

	/**
	 * Writes an unsigned 16-bit little-endian byte count, then the string in modified UTF-8
	 * (U+0000 as two bytes, supplementary characters as two encoded surrogates).
	 *
	 * @throws UTFDataFormatException If the encoded string is longer than 65535 bytes.
	 */
	@Override
	public void writeUTF(String s) throws IOException {
		int len = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			len += (0x0001 <= c && 0x007F >= c) ? 1 : (0x07FF >= c) ? 2 : 3;
		}
		if (0xFFFF < len) {
			throw new UTFDataFormatException("Encoded string too long: " + len + " bytes.");
		}
		byte[] b = new byte[len];
		int n = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (0x0001 <= c && 0x007F >= c) {
				b[n++] = (byte) c;
			} else if (0x07FF >= c) {
				b[n++] = (byte) (0xC0 | (c >> 6));
				b[n++] = (byte) (0x80 | (c & 0x3F));
			} else {
				b[n++] = (byte) (0xE0 | (c >> 12));
				b[n++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				b[n++] = (byte) (0x80 | (c & 0x3F));
			}
		}
		writeShort(len);
		out.write(b, 0, len);
	}
}
