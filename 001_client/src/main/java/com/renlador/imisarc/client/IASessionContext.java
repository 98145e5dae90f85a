package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.util.Arrays;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Session context.
 * 
 */
public class IASessionContext
{
	//
	// MEMBERS
	//
	private String mHost;
	private int mArchiveId;
	private String mImpersonalizationUserName;
	private String mUserName;
	private String mComputerName;
	private String mApplicationName;
	private InetAddress mLocalAddress;
	private AuthenticationType mAuthenticationType;
	// SHA-256
	private byte[] mAuthenticationData;
	private CryptographicKeySize mCryptographicKeySize;
	private CryptographicAlgorithm mCryptographicAlgorithm;
	private CryptographicCipherMode mCryptographicCipherMode;
	private CryptographicBlockSize mCryptographicBlockSize;
	private IAObjectIdType mObjectIdType;
	private IAObjectIdEncoding mObjectIdEncoding;
	private IAObjectIdKind mObjectIdKind;
	private EntityIdType mEntityIdType;
	private EntityIdEncoding mEntityIdEncoding;
	private FileValueIdType mFileValueIdType;
	private FileValueIdEncoding mFileValueIdEncoding;
	private String mKerberosKDC;
	private String mKerberosSPN;
	private String mKerberosRealm;


	//
	// IMPLEMENTATION
	//

	public static class Comparator
	implements java.util.Comparator<IASessionContext>
	{
		public int compare(IASessionContext x, IASessionContext y) {
			if (x == y) {
				return 0;
			}
			if (null == x) {
				return -1;
			}
			if (null == y) {
				return 1;
			}
			int compare;
			if (0 != (compare = x.getHost().compareTo(y.getHost()))) {
				return compare;
			}
			if (0 != (compare = x.getArchiveId() - y.getArchiveId())) {
				return compare;
			}
			if (0 != (compare =
				(null != x.getImpersonalizationUserName()) ?
					(null != y.getImpersonalizationUserName()) ?
						x.getImpersonalizationUserName().compareTo(
							y.getImpersonalizationUserName()
						) : 1
					: (null != y.getImpersonalizationUserName()) ? -1 : 0))
			{
				return compare;
			}
			if (0 != (compare =
				(null != x.getUserName()) ?
					(null != y.getUserName()) ?
						x.getUserName().compareTo(y.getUserName()) : 1
					: (null != y.getUserName()) ? -1 : 0))
			{
				return compare;
			}
			if (0 != (compare =
				(null != x.getComputerName()) ?
					(null != y.getComputerName()) ?
						x.getComputerName().compareTo(y.getComputerName()) : 1
					: (null != y.getComputerName()) ? -1 : 0))
			{
				return compare;
			}
			if (0 != (compare =
				(null != x.getApplicationName()) ?
					(null != y.getApplicationName()) ?
						x.getApplicationName().compareTo(y.getApplicationName()) : 1
					: (null != y.getApplicationName()) ? -1 : 0))
			{
				return compare;
			}
			if (0 != (compare =
				(null != x.getLocalAddress()) ?
					(null != y.getLocalAddress()) ?
						x.getLocalAddress().toString().compareTo(
							y.getLocalAddress().toString()
						) : 1
					: (null != y.getLocalAddress()) ? -1 : 0))
			{
				return compare;
			}
			if (0 != (compare =
				x.getObjectIdType().ordinal() -
				y.getObjectIdType().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getObjectIdEncoding().ordinal() -
				y.getObjectIdEncoding().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getObjectIdKind().ordinal() -
				y.getObjectIdKind().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getEntityIdType().ordinal() -
				y.getEntityIdType().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getEntityIdEncoding().ordinal() -
				y.getEntityIdEncoding().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getFileValueIdType().ordinal() -
				y.getFileValueIdType().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getFileValueIdEncoding().ordinal() -
				y.getFileValueIdEncoding().ordinal()))
			{
				return compare;
			}
			if (0 != (compare =
				x.getAuthenticationType().ordinal() -
				y.getAuthenticationType().ordinal()))
			{
				return compare;
			}
			if (AuthenticationType.NONE != x.getAuthenticationType()) {
				if (0 != (compare =
					Arrays.compare(
						x.getAuthenticationData(),
						y.getAuthenticationData()
					)))
				{
					return compare;
				}
				if (0 != (compare =
					x.getCryptographicKeySize().ordinal() -
					y.getCryptographicKeySize().ordinal()))
				{
					return compare;
				}
				if (0 != (compare =
					x.getCryptographicAlgorithm().ordinal() -
					y.getCryptographicAlgorithm().ordinal()))
				{
					return compare;
				}
				if (0 != (compare =
					x.getCryptographicCipherMode().ordinal() -
					y.getCryptographicCipherMode().ordinal()))
				{
					return compare;
				}
				if (0 != (compare =
					x.getCryptographicBlockSize().ordinal() -
					y.getCryptographicBlockSize().ordinal()))
				{
					return compare;
				}
				if (AuthenticationType.KERBEROS5_SERVICE_TICKET == x.getAuthenticationType()) {
					if (0 != (compare =
						(null != x.getKerberosKDC()) ?
							(null != y.getKerberosKDC()) ?
								x.getKerberosKDC().compareTo(
									y.getKerberosKDC()
								) : 1
							: (null != y.getKerberosKDC()) ? -1 : 0))
					{
						return compare;
					}
					if (0 != (compare =
						(null != x.getKerberosSPN()) ?
							(null != y.getKerberosSPN()) ?
								x.getKerberosSPN().compareTo(
									y.getKerberosSPN()
								) : 1
							: (null != y.getKerberosSPN()) ? -1 : 0))
					{
						return compare;
					}
					if (0 != (compare =
						(null != x.getKerberosRealm()) ?
							(null != y.getKerberosRealm()) ?
								x.getKerberosRealm().compareTo(
									y.getKerberosRealm()
								) : 1
							: (null != y.getKerberosRealm()) ? -1 : 0))
					{
						return compare;
					}
				}
			}
			return compare;
		}
	}


	//
	// CONSTRUCTORS
	//

	public IASessionContext(@NotNull IAServerChannel serverChannel) {
		if (null == serverChannel) {
			throw new NullPointerException("serverChannel is a null reference.");
		}
		int count = 0;
		boolean isIPv6 = false;
		String host = serverChannel.getNode().getSocketAddress().getAddress().
			getHostAddress();
		int port = serverChannel.getNode().getSocketAddress().getPort();
		// more than one colon means an IPv6 address
		for (int i = 0; i < host.length(); i++) {
			char c = host.charAt(i);
			if (':' == c) {
				count++;
			}
			if (1 < count) {
				isIPv6 = true;
				break;
			}
		}
		mHost = isIPv6 ? "[" + host + "]" : host;
		mHost += ":" + port;
		mArchiveId =
			serverChannel.getParent().getOptions().getArchiveId();
		mImpersonalizationUserName =
			serverChannel.getImpersonalizationUserName();
		mUserName = serverChannel.getUserName();
		mComputerName =  serverChannel.getParent().getOptions().
			getComputerName();
		mApplicationName = serverChannel.getParent().getOptions().
			getApplicationName();
		mLocalAddress = serverChannel.getParent().getOptions().
			getLocalAddress();
		mAuthenticationType = serverChannel.getAuthenticationType();
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		}
		catch (NoSuchAlgorithmException e) {
			// should never happen, but...
			throw new RuntimeException(e);
		}
		mAuthenticationData = messageDigest.digest(
			serverChannel.getAuthenticationData()
		);
		mCryptographicKeySize = serverChannel.getParent().getOptions().
			getCryptographicKeySize();
		mCryptographicAlgorithm = serverChannel.getParent().getOptions().
			getCryptographicAlgorithm();
		mCryptographicCipherMode = serverChannel.getParent().getOptions().
			getCryptographicCipherMode();
		mCryptographicBlockSize = serverChannel.getParent().getOptions().
			getCryptographicBlockSize();
		mObjectIdType = serverChannel.getParent().getOptions().
			getObjectIdType();
		mObjectIdEncoding = serverChannel.getParent().getOptions().
			getObjectIdEncoding();
		mObjectIdKind = serverChannel.getParent().getOptions().
			getObjectIdKind();
		mEntityIdType = serverChannel.getParent().getOptions().
			getEntityIdType();
		mEntityIdEncoding = serverChannel.getParent().getOptions().
			getEntityIdEncoding();
		mFileValueIdType = serverChannel.getParent().getOptions().
			getFileValueIdType();
		mFileValueIdEncoding = serverChannel.getParent().getOptions().
			getFileValueIdEncoding();
		mKerberosKDC = serverChannel.getKerberosContext().getKDC();
		mKerberosSPN = serverChannel.getKerberosContext().getSPN();
		mKerberosRealm = serverChannel.getKerberosContext().getRealm();
	}


	//
	// ACCESSORS
	//

	/**
	 * Gets the host and port number.
	 * @return host and port number
	 */
	@NotNull
	public String getHost() {
		return this.mHost;
	}
	/**
	 * Gets the archive Id.
	 * @return archive Id
	 */
	public int getArchiveId() {
		return this.mArchiveId;
	}
	/**
	 * Gets the impersonalization user name.
	 * @return impersonalization user name or null
	 */
	public String getImpersonalizationUserName() {
		return this.mImpersonalizationUserName;
	}
	/**
	 * Gets the user name that was used to login to the server.
	 * @return user name or null
	 */
	public String getUserName() {
		return this.mUserName;
	}
	/**
	 * If an impersonalization user name exists, this will be
	 * returned, otherwise the logged on user name is returned.
	 * @return the effective/impersonalization user name
	 */
	public String getEffectiveUserName() {
		return null != this.mImpersonalizationUserName &&
			this.mImpersonalizationUserName.length() > 0
			? this.mImpersonalizationUserName
			: this.mUserName;
	}
	/**
	 * Gets the name of the computer.
	 * @return computer name or null
	 */
	public String getComputerName() {
		return this.mComputerName;
	}
	/**
	 * Gets the application name.
	 * @return application name or null
	 */
	public String getApplicationName() {
		return this.mApplicationName;
	}
	/**
	 * Gets the IP address of the local node.
	 * @return local node IP address or null
	 */
	public InetAddress getLocalAddress() {
		return this.mLocalAddress;
	}
	/**
	 * Gets the authentication type.
	 * @return authentication type
	 */
	public AuthenticationType getAuthenticationType() {
		return this.mAuthenticationType;
	}
	/**
	 * Gets the hashed authentication data.
	 * @return hashed authentication data
	 */
	@NotNull
	public byte[] getAuthenticationData() {
		return this.mAuthenticationData;
	}
	/**
	 * Gets the server channel parent's options cryptographic key size.
	 * @return cryptographic key size
	 */
	public CryptographicKeySize getCryptographicKeySize() {
		return this.mCryptographicKeySize;
	}
	/**
	 * Gets the server channel parent's options cryptographic algorithm.
	 * @return cryptographic algorithm
	 */
	public CryptographicAlgorithm getCryptographicAlgorithm() {
		return this.mCryptographicAlgorithm;
	}
	/**
	 * Gets the server channel parent's options cryptographic cipher mode.
	 * @return cryptographic cipher mode
	 */
	public CryptographicCipherMode getCryptographicCipherMode() {
		return this.mCryptographicCipherMode;
	}
	/**
	 * Gets the server channel parent's options cryptographic encryption block size.
	 * @return cryptographic encryption block size
	 */
	public CryptographicBlockSize getCryptographicBlockSize() {
		return this.mCryptographicBlockSize;
	}
	/**
	 * Gets the server channel parent's options object Id type.
	 * @return object Id type
	 */
	public IAObjectIdType getObjectIdType() {
		return this.mObjectIdType;
	}
	/**
	 * Gets the server channel parent's options object Id encoding.
	 * @return object Id encoding 
	 */
	public IAObjectIdEncoding getObjectIdEncoding() {
		return this.mObjectIdEncoding;
	}
	/**
	 * Gets the server channel parent's options object Id kind.
	 * @return object Id kind
	 */
	public IAObjectIdKind getObjectIdKind() {
		return this.mObjectIdKind;
	}
	/**
	 * Gets the server channel parent's options entity Id type.
	 * @return entity Id type
	 */
	public EntityIdType getEntityIdType() {
		return this.mEntityIdType;
	}
	/**
	 * Gets the server channel parent's options entity Id encoding.
	 * @return entity Id encoding
	 */
	public EntityIdEncoding getEntityIdEncoding() {
		return this.mEntityIdEncoding;
	}
	/**
	 * Gets the server channel parent's options file value Id type.
	 * @return file value Id type
	 */
	public FileValueIdType getFileValueIdType() {
		return this.mFileValueIdType;
	}
	/**
	 * Gets the server channel parent's options file value Id encoding.
	 * @return file value Id encoding
	 */
	public FileValueIdEncoding getFileValueIdEncoding() {
		return this.mFileValueIdEncoding;
	}
	/**
	 * Gets the Kerberos KDC
	 * (key distribution center, i.e. the server)
	 * @return Kerberos KDC
	 */
	public String getKerberosKDC() {
		return this.mKerberosKDC;
	}
	/**
	 * Gets the Kerberos SPN
	 * (service principal name)
	 * @return Kerberos SPN
	 */
	public String getKerberosSPN() {
		return this.mKerberosSPN;
	}
	/**
	 * Gets the Kerberos realm
	 * (authentication zone)
	 * @return Kerberos realm
	 */
	public String getKerberosRealm() {
		return this.mKerberosRealm;
	}


	//
	// OBJECT METHODS
	//

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append(this.mHost);
		buffer.append(", ");
		buffer.append(this.mArchiveId);
		buffer.append(", ");
		buffer.append(this.mImpersonalizationUserName);
		buffer.append(", ");
		buffer.append(this.mUserName);
		buffer.append(", ");
		buffer.append(this.mComputerName);
		buffer.append(", ");
		buffer.append(this.mApplicationName);
		buffer.append(", ");
		buffer.append(
			null == this.mLocalAddress ?
				null :
				this.mLocalAddress.getHostAddress()
		);
		buffer.append(", ");
		buffer.append(this.mObjectIdType);
		buffer.append(", ");
		buffer.append(this.mObjectIdEncoding);
		buffer.append(", ");
		buffer.append(this.mObjectIdKind);
		buffer.append(", ");
		buffer.append(this.mEntityIdType);
		buffer.append(", ");
		buffer.append(this.mEntityIdEncoding);
		buffer.append(", ");
		buffer.append(this.mFileValueIdType);
		buffer.append(", ");
		buffer.append(this.mFileValueIdEncoding);
		buffer.append(", ");
		buffer.append(this.mAuthenticationType);
		if (AuthenticationType.NONE != this.mAuthenticationType) {
			buffer.append(", ");
			buffer.append(this.mCryptographicKeySize);
			buffer.append(", ");
			buffer.append(this.mCryptographicAlgorithm);
			buffer.append(", ");
			buffer.append(this.mCryptographicCipherMode);
			buffer.append(", ");
			buffer.append(this.mCryptographicBlockSize);
			if (AuthenticationType.KERBEROS5_SERVICE_TICKET == this.mAuthenticationType) {
				buffer.append(", ");
				buffer.append(this.mKerberosKDC);
				buffer.append(", ");
				buffer.append(this.mKerberosSPN);
				buffer.append(", ");
				buffer.append(this.mKerberosRealm);
			}
		}
		return buffer.toString();
	}
}
