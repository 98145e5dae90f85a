package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;

/**
 * Convenience class for marshaling Kerberos context data.
 * 
 */
class KerberosContext {

	private String mKDC;
	private String mSPN;
	private String mRealm;
	private byte[] mTicket;

	/**
	 * Initialises a new instance of the <code>KerberosContext</code> class.
	 */
	KerberosContext() {
		mKDC = null;
		mSPN = null;
		mRealm = null;
		// The ticket is never null. Every constructor and setTicket put an empty array in place of
		// null.
		mTicket = new byte[0];
	}

	/**
	 * Initialises a new instance of the <code>KerberosContext</code> class as copy
	 * of an existing instance.
	 * 
	 * @param copy
	 *            The existing instance.
	 */
	KerberosContext(@NotNull KerberosContext copy) {
		mKDC = copy.mKDC;
		mSPN = copy.mSPN;
		mRealm = copy.mRealm;
		// Cloned so the copy and the original never share one ticket array. The String fields are
		// immutable and can be shared.
		mTicket = copy.mTicket.clone();
	}

	/**
	 * Initialises a new instance of the <code>KerberosContext</code> class.
	 * 
	 * @param kDC
	 *            The Kerberos Key Distribution Center.
	 * @param sPN
	 *            The IMIS security principal name.
	 * @param realm
	 *            The authentication realm.
	 * @param ticket
	 *            The Kerberos ticket.
	 */
	KerberosContext(String kDC, String sPN, String realm, @Nullable byte[] ticket) {
		mKDC = kDC;
		mSPN = sPN;
		mRealm = realm;
		// A null ticket becomes an empty array. A non-null one is cloned, so later changes to the
		// caller's array leave this context unchanged.
		mTicket = null == ticket ? new byte[0] : ticket.clone();
	}

	/**
	 * Gets the Kerberos Key Distribution Center.
	 * 
	 * @return The Kerberos Key Distribution Center.
	 */
	public String getKDC() {
		return mKDC;
	}

	/**
	 * Sets the Kerberos Key Distribution Center.
	 * 
	 * @param value
	 *            The Kerberos Key Distribution Center.
	 */
	public void setKDC(String value) {
		mKDC = value;
	}

	/**
	 * Gets the IMIS security principal name.
	 * 
	 * @return The IMIS security principal name.
	 */
	public String getSPN() {
		return mSPN;
	}

	/**
	 * Sets the IMIS security principal name.
	 * 
	 * @param value
	 *            The IMIS security principal name.
	 */
	public void setSPN(String value) {
		mSPN = value;
	}

	/**
	 * Gets the authentication realm.
	 * 
	 * @return The authentication realm.
	 */
	public String getRealm() {
		return mRealm;
	}

	/**
	 * Sets the authentication realm.
	 * 
	 * @param value
	 *            The authentication realm.
	 */
	public void setRealm(String value) {
		mRealm = value;
	}

	/**
	 * Gets the Kerberos ticket.
	 * 
	 * @return The Kerberos ticket.
	 */
	@NotNull
	public byte[] getTicket() {
		// Returns the internal array itself, so a caller that writes into it changes this
		// context's ticket.
		return mTicket;
	}

	/**
	 * Sets the Kerberos ticket.
	 * 
	 * @param value
	 *            The Kerberos ticket.
	 */
	public void setTicket(@Nullable byte[] value) {
		mTicket = null == value ? new byte[0] : value.clone();
	}

	@Override
	public String toString() {
		// The ticket is left out of the text. Null fields are appended as "null".
		StringBuilder builder = new StringBuilder();
		builder.append(mKDC);
		builder.append(", ");
		builder.append(mSPN);
		builder.append(", ");
		builder.append(mRealm);
		return builder.toString();
	}
}
