package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * Used to collect and write messages to the audit log.
 * 
 * @remarks The changes will be accumulated into one entry upon write.
 * 
 */
public class AuditLog {

	/**
	 * The session object.
	 */
	private IASession mParent = null;
	
	/**
	 * The log message.
	 */
	private String mMessage = null;
	
	/**
	 * The log arguments.
	 */
	private ArrayList<String> mArguments = null;
	
	/**
	 * Initializes a new instance.
	 * 
	 * @param parent The session object.
	 */
	AuditLog(@NotNull IASession parent) {
		// The accessors go through mParent.getAuditLog(), so these fields are used only when this
		// instance is the session's log.
		this.mParent = parent;
		this.mMessage = null;
		this.mArguments = new ArrayList<String>();
	}
	
	/**
	 * Resets content to null.
	 */
	void reset() {
		this.setMessage(null);
		this.setArguments(null);
	}
	
	/**
	 * Gets the length in chars.
	 * @return The length.
	 */
	int getLength() {
		// Counts UTF-16 units, including one terminator per string, and skips null arguments. An
		// empty message gives 0 even when arguments exist. For example, "ab" with "x" and null
		// gives 3 + 2 = 5.
		int length = 0;
		String msg = this.getMessage();
		
		if (null != msg && !msg.equals("")) {
			length = (1 + msg.length());
			List<String> args = this.getArguments();
			for (Object arg : args) {
				if (null == arg) {
					continue;
				}
				length += (1 + arg.toString().length());
			}
		}
		
		return length;
	}
	
	/**
	 * Gets the data to serialize into the communication message.
	 * @return The data.
	 */
	@NotNull
	byte[] getData() {
		// With no message, the data is a single 2-byte zero terminator.
		byte[] data = new byte[] { 0x00, 0x00 };
		String msg = this.getMessage();
		
		if (null != msg && !msg.equals("")) {
			// The array is zero-filled, so the 2 bytes skipped after each string form its UTF-16
			// terminator. For example, "ab" with "x" gives 10 bytes: a,0,b,0,0,0,x,0,0,0.
			data = new byte[this.getLength() * 2];
			try {
				byte[] msgBin = msg.getBytes("UTF-16LE");
				System.arraycopy(msgBin, 0, data, 0, msgBin.length);
				int dataOff = msgBin.length + 2;
				List<String> args = this.getArguments();
				for (Object arg : args) {
					if (null == arg) {
						continue;
					}
					byte[] argBin = arg.toString().getBytes("UTF-16LE");
					System.arraycopy(argBin, 0, data, dataOff, argBin.length);
					dataOff += argBin.length + 2;
				}
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-16LE, so this is not expected to happen.
				throw new RuntimeException(e);
			}
		}
		
		return data;
	}
	
	/**
	 * Gets the full message with all arguments.
	 * 
	 * @return The full message.
	 */
	String getMessageWithArguments() {
		StringBuilder buffer = new StringBuilder();
		String msg = this.getMessage();
		
		// Quotes inside the message or arguments are not escaped. A null message gives "".
		buffer.append("\""); //$NON-NLS-1$
		if (null != msg) {
			buffer.append(msg);
		}
		buffer.append("\""); //$NON-NLS-1$
		
		List<String> args = this.getArguments();
		for (Object arg : args) {
			if (null == arg) {
				continue;
			}
			buffer.append(",\""); //$NON-NLS-1$
			buffer.append(arg.toString());
			buffer.append("\""); //$NON-NLS-1$
		}
		
		return buffer.toString();
	}

	/**
	 * Gets the audit log message.
	 * @return The message.
	 */
	public String getMessage() {
		return mParent.getAuditLog().mMessage;
	}

	/**
	 * Sets the audit log message.
	 * @param value The message.
	 */
	public void setMessage(String value) {
		mParent.getAuditLog().mMessage = value;
	}
	
	/**
	 * Gets the audit log arguments.
	 * @return The arguments.
	 */
	public @NotNull List<String> getArguments() {
		return mParent.getAuditLog().mArguments;
	}

	/**
	 * Sets the audit log arguments.
	 * @param value The arguments.
	 */
	public void setArguments(@Nullable List<String> value) {
		if (null == value) {
			mParent.getAuditLog().mArguments = new ArrayList<String>();
		} else {
			mParent.getAuditLog().mArguments = new ArrayList<String>(value);
		}
	}
	
	/**
	 * Writes the changes to the audit log.
	 * 
	 * @param actionId The action Id.
	 */
	public void write(int actionId) throws LoginException, IAClientException, IOException {
		this.mParent.getLog().entering(this.getClass().getName(), "write", actionId); //$NON-NLS-1$
		
		try {
			// The exit is logged even when the write throws.
			this.mParent.auditLogWrite(actionId);
		} finally {
			this.mParent.getLog().exiting(this.getClass().getName(), "write"); //$NON-NLS-1$
		}
	}
}
