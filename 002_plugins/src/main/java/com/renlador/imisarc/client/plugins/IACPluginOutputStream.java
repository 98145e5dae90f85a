package com.renlador.imisarc.client.plugins;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream implementation to be used in IMIS-arc Client plug-in packages.
 * Class is thread-safe.
 *
 */
public class IACPluginOutputStream extends OutputStream {

	protected OutputStream out;
	/**
	 * A negative pos marks the stream closed, and getPosition then returns -1.
	 */
	protected long pos;

	/**
	 * Constructs the output stream.
	 *
	 * @param out An OutputStream object.
	 * 
	 * @exception NullPointerException If the out argument is a null reference.
	 * 
	 */
	public IACPluginOutputStream(OutputStream out) {

		if (null == out) {
			throw new NullPointerException("out is a null reference.");
		}

		this.out = out;
		pos = 0;

		return;
	}

	/**
	 * Returns the position of the stream pointer. That is, the offset (in bytes),
	 * from the beginning of the stream, at which the next read or write occurs.
	 *
	 * @return The distance, measured in bytes, from the beginning of this stream to the
	 *         current stream pointer.
	 */
	public synchronized long getPosition() {
		return pos;
	}

	/**
	 * Writes the specified byte to this output stream.
	 *
	 * @exception IOException If stream is closed or if an I/O error occurs.
	 *
	 */
	@Override
	public synchronized void write(int b)
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		out.write(b);
		pos++;

		return;
	}

	@Override
	public synchronized void write(byte[] b)
		throws IOException {

		// Delegates to the ranged write, so a null array throws NullPointerException before the
		// closed check.
		write(b, 0, b.length);

		return;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len)
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		out.write(b, off, len);
		// pos advances by the requested len, since write returns no count.
		pos += len;

		return;
	}

	@Override
	public synchronized void flush()
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		out.flush();

		return;
	}

	@Override
	public synchronized void close()
		throws IOException {

		if (0 > pos) {
			throw new IOException("Stream is closed.");
		}

		// pos changes only after the wrapped close returns, so a failed close leaves this stream
		// open for another attempt.
		out.close();
		pos = -1;

		return;
	}
}
