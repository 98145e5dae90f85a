/*
 * Holds the settings a client session is configured with: cluster nodes, identity strings, local
 * and outbound addresses, client certificate and key, identifier formats, authentication and
 * cipher choices, and I/O limits. Most values are plain fields behind get/set pairs. The
 * authentication type and cipher settings have no fields here; their accessors translate between
 * the public enums and the codes stored in the shared CryptoContext. The Kerberos accessors
 * likewise read and write the KerberosContext. Both contexts are also handed out package-wide by
 * getCryptoContext and getKerberosContext, so a change made through either route is seen by the
 * other.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IASessionOptions
{
	/**
	 * Has no setter: callers fill it by mutating the list that getClusterNodes returns, so the
	 * reference is never null and is never replaced.
	 */
	private List<String> mClusterNodes = new ArrayList<String>();
	private boolean mTrafficCompressed = true;
	private int mArchiveId = 0;
	private String mUserName = null;
	private String mComputerName = null;
	private String mApplicationName = null;
	private InetAddress mLocalAddress = null;
	private X509Certificate mLocalCertificate = null;
	private PrivateKey mLocalCertificateKey = null;
	/**
	 * Owns the key type, key data, key size, algorithm, cipher mode and block size; the crypto
	 * accessors below only translate enum values into and out of this object.
	 */
	private CryptoContext mCryptoContext = new CryptoContext();
	private IAObjectIdType mObjectIdType = IAObjectIdType.ID256;
	private IAObjectIdEncoding mObjectIdEncoding = IAObjectIdEncoding.BASE16;
	private IAObjectIdKind mObjectIdKind = IAObjectIdKind.INTERNAL;
	private EntityIdType mEntityIdType = EntityIdType.ID256;
	private EntityIdEncoding mEntityIdEncoding = EntityIdEncoding.BASE16;
	private FileValueIdType mFileValueIdType = FileValueIdType.ID256;
	private FileValueIdEncoding mFileValueIdEncoding = FileValueIdEncoding.BASE16;
	private AuthenticationSrpGroup mSrpGroup = AuthenticationSrpGroup.GROUP2048;
	/**
	 * Starts as the same array object as IASession's default; the setter stores a clone or this
	 * default, never the caller's own array.
	 */
	private AuthenticationType[] mAuthenticationDisposition = IASession.DEF_AUTHENTICATION_DISPOSITION;
	private byte[] mPassword = new byte[0];
	private KerberosContext mKerberosContext = new KerberosContext();
	private Inet4Address mOutboundAddress = null;
	private Inet6Address mOutboundAddressV6 = null;
	private String mImpersonalizationUserName = null;
	/**
	 * The default is 0x40000, which is 262,144. The setter ignores values of zero or less, so the
	 * field always stays positive.
	 */
	private int mMaxIOPayloadSize = 0x40000;
	private boolean mDeferredCollectionFiltering = false;

	@NotNull
	public List<String> getClusterNodes()
	{
		return mClusterNodes;
	}

	public boolean isTrafficCompressed()
	{
		return mTrafficCompressed;
	}

	public void setTrafficCompressed(boolean value)
	{
		mTrafficCompressed = value;
	}

	public int getArchiveId()
	{
		return mArchiveId;
	}

	public void setArchiveId(int value)
	{
		mArchiveId = value;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public void setUserName(String value)
	{
		mUserName = value;
	}

	public String getComputerName()
	{
		return mComputerName;
	}

	public void setComputerName(String value)
	{
		mComputerName = value;
	}

	public String getApplicationName()
	{
		return mApplicationName;
	}

	public void setApplicationName(String value)
	{
		mApplicationName = value;
	}

	@Nullable
	public InetAddress getLocalAddress()
	{
		return mLocalAddress;
	}

	public void setLocalAddress(@Nullable InetAddress value)
	{
		mLocalAddress = value;
	}

	@Nullable
	public X509Certificate getLocalCertificate()
	{
		return mLocalCertificate;
	}

	public void setLocalCertificate(@Nullable X509Certificate value)
	{
		mLocalCertificate = value;
	}

	@Nullable
	public PrivateKey getLocalCertificateKey()
	{
		return mLocalCertificateKey;
	}

	public void setLocalCertificateKey(@Nullable PrivateKey value)
	{
		mLocalCertificateKey = value;
	}

	@NotNull
	CryptoContext getCryptoContext()
	{
		return mCryptoContext;
	}

	/**
	 * Translates the context's key type into the public enum. For example, CRYPTO_KT_SRP6A is
	 * reported as LOCAL_CREDENTIALS. Any other key type throws IllegalStateException, and because
	 * toString calls this getter, it throws too.
	 */
	public AuthenticationType getAuthenticationType()
	{
		switch (mCryptoContext.getKeyType())
		{
		case CRYPTO_KT_NONE:
			return AuthenticationType.NONE;
		case CRYPTO_KT_PSK:
			return AuthenticationType.PRE_SHARED_KEY;
		case CRYPTO_KT_SRP6A:
			return AuthenticationType.LOCAL_CREDENTIALS;
		case CRYPTO_KT_LDAP:
			return AuthenticationType.LDAP_CREDENTIALS;
		case CRYPTO_KT_KRB5TGS:
			return AuthenticationType.KERBEROS5_SERVICE_TICKET;
		default:
			throw new IllegalStateException("Invalid crypto key type.");
		}
	}

	/**
	 * Changes only the key type. Key data set through setAuthenticationData stays as it was. A
	 * null argument fails in the switch with NullPointerException before the default branch is
	 * reached.
	 */
	public void setAuthenticationType(AuthenticationType value)
	{
		switch (value)
		{
		case NONE:
			mCryptoContext.setKeyType(CryptoKeyType.CRYPTO_KT_NONE);
			break;
		case PRE_SHARED_KEY:
			mCryptoContext.setKeyType(CryptoKeyType.CRYPTO_KT_PSK);
			break;
		case LOCAL_CREDENTIALS:
			mCryptoContext.setKeyType(CryptoKeyType.CRYPTO_KT_SRP6A);
			break;
		case LDAP_CREDENTIALS:
			mCryptoContext.setKeyType(CryptoKeyType.CRYPTO_KT_LDAP);
			break;
		case KERBEROS5_SERVICE_TICKET:
			mCryptoContext.setKeyType(CryptoKeyType.CRYPTO_KT_KRB5TGS);
			break;
		default:
			throw new IllegalArgumentException("Invalid authentication type.");
		}
	}

	/**
	 * Returns whatever array CryptoContext returns; no copy is made at this level, unlike
	 * getPassword's backing field, which the setter fills with a clone.
	 */
	@NotNull
	public byte[] getAuthenticationData()
	{
		return mCryptoContext.getKeyData();
	}

	public void setAuthenticationData(@Nullable byte[] value)
	{
		mCryptoContext.setKeyData(value);
	}

	/**
	 * Only the 128, 192 and 256 codes map to public values; any other code in the context throws
	 * IllegalStateException.
	 */
	public CryptographicKeySize getCryptographicKeySize() throws IllegalStateException
	{
		switch (mCryptoContext.getKeySize())
		{
		case CRYPTO_KS_128:
			return CryptographicKeySize.KS128;
		case CRYPTO_KS_192:
			return CryptographicKeySize.KS192;
		case CRYPTO_KS_256:
			return CryptographicKeySize.KS256;
		default:
			throw new IllegalStateException("Invalid crypto key size.");
		}
	}

	public void setCryptographicKeySize(CryptographicKeySize value)
	{
		switch (value)
		{
		case KS128:
			mCryptoContext.setKeySize(CryptoKeySize.CRYPTO_KS_128);
			break;
		case KS192:
			mCryptoContext.setKeySize(CryptoKeySize.CRYPTO_KS_192);
			break;
		case KS256:
			mCryptoContext.setKeySize(CryptoKeySize.CRYPTO_KS_256);
			break;
		default:
			throw new IllegalArgumentException("Invalid cryptographic key size.");
		}
	}

	/**
	 * AES is the only algorithm with a mapping, so any other algorithm id in the context throws.
	 */
	public CryptographicAlgorithm getCryptographicAlgorithm() throws IllegalStateException
	{
		switch (mCryptoContext.getAlgorithmId())
		{
		case CRYPTO_AID_AES:
			return CryptographicAlgorithm.AES;
		default:
			throw new IllegalStateException("Invalid crypto algorithm id.");
		}
	}

	public void setCryptographicAlgorithm(CryptographicAlgorithm value)
	{
		switch (value)
		{
		case AES:
			mCryptoContext.setAlgorithmId(CryptoAlgorithmId.CRYPTO_AID_AES);
			break;
		default:
			throw new IllegalArgumentException("Invalid cryptographic algorithm type.");
		}
	}

	/**
	 * Maps the four modes CBC, ECB, OFB and CFB one to one. Any other mode id throws
	 * IllegalStateException.
	 */
	public CryptographicCipherMode getCryptographicCipherMode() throws IllegalStateException
	{
		switch (mCryptoContext.getModeId())
		{
		case CRYPTO_MODE_CBC:
			return CryptographicCipherMode.CBC;
		case CRYPTO_MODE_ECB:
			return CryptographicCipherMode.ECB;
		case CRYPTO_MODE_OFB:
			return CryptographicCipherMode.OFB;
		case CRYPTO_MODE_CFB:
			return CryptographicCipherMode.CFB;
		default:
			throw new IllegalStateException("Invalid crypto mode id.");
		}
	}

	public void setCryptographicCipherMode(CryptographicCipherMode value)
	{
		switch (value)
		{
		case CBC:
			mCryptoContext.setModeId(CryptoModeId.CRYPTO_MODE_CBC);
			break;
		case ECB:
			mCryptoContext.setModeId(CryptoModeId.CRYPTO_MODE_ECB);
			break;
		case OFB:
			mCryptoContext.setModeId(CryptoModeId.CRYPTO_MODE_OFB);
			break;
		case CFB:
			mCryptoContext.setModeId(CryptoModeId.CRYPTO_MODE_CFB);
			break;
		default:
			throw new IllegalArgumentException("Invalid cryptographic block cipher mode.");
		}
	}

	/**
	 * BS128 is the only block size with a mapping.
	 */
	public CryptographicBlockSize getCryptographicBlockSize() throws IllegalStateException
	{
		switch (mCryptoContext.getBlockSize())
		{
		case CRYPTO_BS_128:
			return CryptographicBlockSize.BS128;
		default:
			throw new IllegalStateException("Invalid crypto block size.");
		}
	}

	/**
	 * An unmapped value raises IllegalStateException here, while the other crypto setters raise
	 * IllegalArgumentException. Callers catching by type must allow for this.
	 */
	public void setCryptographicBlockSize(CryptographicBlockSize value)
	{
		switch (value)
		{
		case BS128:
			mCryptoContext.setBlockSize(CryptoBlockSize.CRYPTO_BS_128);
			break;
		default:
			throw new IllegalStateException("Invalid cryptographic cipher block size.");
		}
	}

	public IAObjectIdType getObjectIdType()
	{
		return mObjectIdType;
	}

	public void setObjectIdType(IAObjectIdType value)
	{
		mObjectIdType = value;
	}

	public IAObjectIdEncoding getObjectIdEncoding()
	{
		return mObjectIdEncoding;
	}

	public void setObjectIdEncoding(IAObjectIdEncoding value)
	{
		mObjectIdEncoding = value;
	}

	public IAObjectIdKind getObjectIdKind()
	{
		return mObjectIdKind;
	}

	public void setObjectIdKind(IAObjectIdKind value)
	{
		mObjectIdKind = value;
	}

	public EntityIdType getEntityIdType()
	{
		return mEntityIdType;
	}

	public void setEntityIdType(EntityIdType value)
	{
		mEntityIdType = value;
	}

	public EntityIdEncoding getEntityIdEncoding()
	{
		return mEntityIdEncoding;
	}

	public void setEntityIdEncoding(EntityIdEncoding value)
	{
		mEntityIdEncoding = value;
	}

	public FileValueIdType getFileValueIdType()
	{
		return mFileValueIdType;
	}

	public void setFileValueIdType(FileValueIdType value)
	{
		mFileValueIdType = value;
	}

	public FileValueIdEncoding getFileValueIdEncoding()
	{
		return mFileValueIdEncoding;
	}

	public void setFileValueIdEncoding(FileValueIdEncoding value)
	{
		mFileValueIdEncoding = value;
	}

	public AuthenticationSrpGroup getAuthenticationSrpGroup()
	{
		return mSrpGroup;
	}

	public void setAuthenticationSrpGroup(AuthenticationSrpGroup value)
	{
		mSrpGroup = value;
	}

	/**
	 * Returns the stored array itself, so changes made through the result alter these options.
	 */
	@NotNull
	public AuthenticationType[] getAuthenticationDisposition()
	{
		return mAuthenticationDisposition;
	}

	public void setAuthenticationDisposition(@Nullable AuthenticationType[] value)
	{
		// Null restores the IASession default. Any other array is cloned, so later writes to the
		// caller's array do not reach these options.
		mAuthenticationDisposition = (null == value) ? IASession.DEF_AUTHENTICATION_DISPOSITION
				: value.clone();
	}

	/**
	 * Returns the internal copy held by this object, not the array the caller passed to
	 * setPassword.
	 */
	@NotNull
	public byte[] getPassword()
	{
		return mPassword;
	}

	public void setPassword(@Nullable byte[] value)
	{
		// Null becomes a fresh empty array, which keeps the getter's @NotNull contract. A non-null
		// array is cloned.
		mPassword = (null == value) ? new byte[0] : value.clone();
	}

	/**
	 * Package-visible, so session code reads the same KerberosContext that the public KDC, SPN,
	 * realm and ticket accessors below write to.
	 */
	@NotNull
	KerberosContext getKerberosContext()
	{
		return mKerberosContext;
	}

	/**
	 * The KDC, SPN, realm and ticket have no fields of their own; each accessor passes straight
	 * through to KerberosContext.
	 */
	public String getKerberosKDC()
	{
		return mKerberosContext.getKDC();
	}

	public void setKerberosKDC(String value)
	{
		mKerberosContext.setKDC(value);
	}

	public String getKerberosSPN()
	{
		return mKerberosContext.getSPN();
	}

	public void setKerberosSPN(String value)
	{
		mKerberosContext.setSPN(value);
	}

	public String getKerberosRealm()
	{
		return mKerberosContext.getRealm();
	}

	public void setKerberosRealm(String value)
	{
		mKerberosContext.setRealm(value);
	}

	@NotNull
	public byte[] getKerberosTicket()
	{
		return mKerberosContext.getTicket();
	}

	/**
	 * Null handling and any copying are left to KerberosContext.setTicket.
	 */
	public void setKerberosTicket(@Nullable byte[] value)
	{
		mKerberosContext.setTicket(value);
	}

	@Nullable
	public Inet4Address getOutboundAddress()
	{
		return mOutboundAddress;
	}

	public void setOutboundAddress(@Nullable Inet4Address value)
	{
		mOutboundAddress = value;
	}

	@Nullable
	public Inet6Address getOutboundAddressV6()
	{
		return mOutboundAddressV6;
	}

	public void setOutboundAddressV6(@Nullable Inet6Address value)
	{
		mOutboundAddressV6 = value;
	}

	public String getImpersonalizationUserName()
	{
		return mImpersonalizationUserName;
	}

	public void setImpersonalizationUserName(String value)
	{
		mImpersonalizationUserName = value;
	}

	public int getMaxIOPayloadSize()
	{
		return mMaxIOPayloadSize;
	}

	/**
	 * Ignores values of zero or less rather than rejecting them. For example,
	 * setMaxIOPayloadSize(0) leaves the previous value, 262,144 by default, in place.
	 */
	public void setMaxIOPayloadSize(int value)
	{
		if (0 < value) mMaxIOPayloadSize = value;
	}

	public boolean isDeferredCollectionFiltering()
	{
		return mDeferredCollectionFiltering;
	}

	public void setDeferredCollectionFiltering(boolean value)
	{
		mDeferredCollectionFiltering = value;
	}

	/**
	 * Builds one comma-separated line in a fixed field order. Absent addresses and the certificate
	 * print as "null". Addresses print through getHostAddress and the certificate through its
	 * subject principal. The password, authentication key data and Kerberos ticket are never
	 * appended.
	 */
	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();

		// Prints the list in its own bracketed element form.
		buffer.append(mClusterNodes);
		buffer.append(", ");
		buffer.append((null == mOutboundAddress) ? null : mOutboundAddress.getHostAddress());
		buffer.append(", ");
		buffer.append((null == mOutboundAddressV6) ? null : mOutboundAddressV6.getHostAddress());
		buffer.append(", ");
		buffer.append(mTrafficCompressed);
		buffer.append(", ");
		buffer.append(Integer.toString(mArchiveId));
		buffer.append(", ");
		buffer.append(mImpersonalizationUserName);
		buffer.append(", ");
		buffer.append(mUserName);
		buffer.append(", ");
		buffer.append(mComputerName);
		buffer.append(", ");
		buffer.append(mApplicationName);
		buffer.append(", ");
		buffer.append((null == mLocalAddress) ? null : mLocalAddress.getHostAddress());
		buffer.append(", ");
		buffer.append((null == mLocalCertificate) ? null : mLocalCertificate.getSubjectX500Principal());
		buffer.append(", ");
		// The translating getters called from here throw IllegalStateException if the
		// CryptoContext holds a code with no public mapping.
		buffer.append(getAuthenticationType());
		buffer.append(", ");
		buffer.append(Arrays.toString(getAuthenticationDisposition()));
		buffer.append(", ");
		buffer.append(getCryptographicKeySize());
		buffer.append(", ");
		buffer.append(getCryptographicAlgorithm());
		buffer.append(", ");
		buffer.append(getCryptographicCipherMode());
		buffer.append(", ");
		buffer.append(getCryptographicBlockSize());
		buffer.append(", ");
		buffer.append(mObjectIdType);
		buffer.append(", ");
		buffer.append(mObjectIdEncoding);
		buffer.append(", ");
		buffer.append(mObjectIdKind);
		buffer.append(", ");
		buffer.append(mEntityIdType);
		buffer.append(", ");
		buffer.append(mEntityIdEncoding);
		buffer.append(", ");
		buffer.append(mFileValueIdType);
		buffer.append(", ");
		buffer.append(mFileValueIdEncoding);
		buffer.append(", ");
		buffer.append(mSrpGroup);
		buffer.append(", ");
		buffer.append(getKerberosKDC());
		buffer.append(", ");
		buffer.append(getKerberosSPN());
		buffer.append(", ");
		buffer.append(getKerberosRealm());
		buffer.append(", ");
		buffer.append(mMaxIOPayloadSize);
		buffer.append(", ");
		buffer.append(mDeferredCollectionFiltering);

		return buffer.toString();
	}
}
