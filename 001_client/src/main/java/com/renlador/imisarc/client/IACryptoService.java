package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.security.MessageDigestSHA1;
import com.renlador.security.MessageDigestSHA256;
import com.renlador.security.MessageDigestTiger;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class encapsulates the executed cryptographic primitives for 
 * both authentication and session traffic encryption/decryption.
 */
class IACryptoService {
	/**
	 * The SHA-1 digest size (in bytes).
	 */
	private static final int HASH_SIZE = 20;
	
	/**
	 * The cryptographic module used to perform cryptographic 
	 * operations for session authentication.
	 */
	private Cipher mAuthEngine;
	
	/**
	 * The cryptographic module used to perform cryptographic operations for 
	 * session traffic encryption/decryption.
	 */
	private Cipher mTrafficEngine;
	
	/**
	 * The cryptographic module used to perform session traffic decryption.
	 */
	private Cipher mTrafficDecryptEngine;
	
	/**
	 * Is <code>true</code> when this cryptographic service has been properly
	 * initialized; otherwise <code>false</code>.
	 */
	private boolean mCryptoServiceInitialized;
	
	/**
	 * Class constructor.
	 */
	public IACryptoService() {
		
	}
	
	/**
	 * @return	The algorithm block size (in bytes).
	 */
	public int getBlockSize() {
		return mAuthEngine.getBlockSize();
	}
	
	/**
	 * Initializes this cryptographic service, i.e. both authentication and 
	 * session traffic encryption/decryption cryptographic modules.
	 * 
	 * @param	cryptoContext
	 * 			<i>(NOT NULL)</i> A reference to the cryptographic context to be used.
	 * @param	cryptoKey
	 * 			<i>(NOT NULL)</i> A reference to the cryptographic key.
	 * @param	ivMaterial
	 * 			<i>(NOT NULL)</i> A reference to the material used to produce the IV.
	 * @throws	IACryptoServiceException
	 */
	public void initializeCryptoContext(@NotNull CryptoContext cryptoContext, @NotNull byte[] cryptoKey, @NotNull byte[] ivMaterial) throws IACryptoServiceException {
		if (null == ivMaterial)		throw new NullPointerException("ivMaterial is a null reference.");
		//let's initialize the cipher
		CryptoModeId cipherMode = null;
		try {
			switch(cryptoContext.getModeId()) {
				case CRYPTO_MODE_CBC:
					mAuthEngine = Cipher.getInstance("AES/CBC/NoPadding");
					mTrafficEngine = Cipher.getInstance("AES/CBC/NoPadding");
					cipherMode = CryptoModeId.CRYPTO_MODE_CBC;
					break;
				case CRYPTO_MODE_CFB:
					mAuthEngine = Cipher.getInstance("AES/CFB/NoPadding");
					mTrafficEngine = Cipher.getInstance("AES/CFB/NoPadding");
					cipherMode = CryptoModeId.CRYPTO_MODE_CFB;
					break;
				case CRYPTO_MODE_ECB:
					mAuthEngine = Cipher.getInstance("AES/ECB/NoPadding");
					mTrafficEngine = Cipher.getInstance("AES/ECB/NoPadding");
					cipherMode = CryptoModeId.CRYPTO_MODE_ECB;
					break;
				case CRYPTO_MODE_OFB:
					mAuthEngine = Cipher.getInstance("AES/OFB/NoPadding");
					mTrafficEngine = Cipher.getInstance("AES/OFB/NoPadding");
					cipherMode = CryptoModeId.CRYPTO_MODE_OFB;
					break;
				default:
					throw new IllegalArgumentException("Invalid crypto mode id value.");
			}
			mTrafficDecryptEngine = Cipher.getInstance(mTrafficEngine.getAlgorithm());
		} catch (NoSuchPaddingException nspe) {
			throw new RuntimeException(nspe);
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae);
		}
		//Retrieve the block size
		int blockSize = 0;
		switch(cryptoContext.getBlockSize()) {
			case CRYPTO_BS_128:		blockSize = 16;	break;
			case CRYPTO_BS_192:		blockSize = 24;	break;
			case CRYPTO_BS_256:		blockSize = 32;	break;
			default:
				throw new IllegalArgumentException("Invalid crypto block size value.");
		}
		//make sure to cut the hash (keyMaterial) to fit the appropriate size
		MessageDigest md = null;
		switch(cryptoContext.getKeySize()) {
			case CRYPTO_KS_128:
				if (CryptoAlgorithmId.CRYPTO_AID_AES != cryptoContext.getAlgorithmId())		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INVKEYSIZE", cryptoContext.getKeySize(), cryptoContext.getAlgorithmId());
				md = new MessageDigestSHA1();
				break;
			case CRYPTO_KS_192:
				if (CryptoAlgorithmId.CRYPTO_AID_AES != cryptoContext.getAlgorithmId())		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INVKEYSIZE", cryptoContext.getKeySize(), cryptoContext.getAlgorithmId());
				md = new MessageDigestTiger();
				break;
			case CRYPTO_KS_256:
				if (CryptoAlgorithmId.CRYPTO_AID_AES != cryptoContext.getAlgorithmId())		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INVKEYSIZE", cryptoContext.getKeySize(), cryptoContext.getAlgorithmId());
				md = new MessageDigestSHA256();
				break;
			default:
				throw new IllegalArgumentException("Invalid crypto key size value.");
		}
		//hash the private key first and then cut it to the appropriate size
		md.update(cryptoKey);
		byte[] keyMaterial = md.digest();
		byte[] aesKey = null;
		if (HASH_SIZE != md.getDigestLength()) {
			aesKey = new byte[md.getDigestLength()];
		} else {
			aesKey = new byte[16];//128-bit key
		}
		System.arraycopy(keyMaterial, 0, aesKey, 0, aesKey.length);//cut it to the appropriate size and use it as the key for AES
		Key aesKeySpec = new SecretKeySpec(aesKey, "AES");
		//md is now used to produce the IV for our cipher
		md = new MessageDigestSHA1();
		md.update(ivMaterial);
		byte[] hash = md.digest();
		byte[] ivSpec = new byte[mAuthEngine.getBlockSize()];
		System.arraycopy(hash, 0, ivSpec, 0, ivSpec.length);
		IvParameterSpec authIVSpec = new IvParameterSpec(ivSpec);
		try {
			if (CryptoModeId.CRYPTO_MODE_ECB != cipherMode) {
				mAuthEngine.init(Cipher.ENCRYPT_MODE, aesKeySpec, authIVSpec);
			} else {
				mAuthEngine.init(Cipher.ENCRYPT_MODE, aesKeySpec);
			}
		} catch (Throwable t) {
			throw new IACryptoServiceException("ERR_CRYPTOSERVICE_AUTHINIT", t);
		}
		IvParameterSpec tsIVSpec = new IvParameterSpec(ivSpec);
		try {
			if (CryptoModeId.CRYPTO_MODE_ECB != cipherMode) {
				mTrafficEngine.init(Cipher.ENCRYPT_MODE, aesKeySpec, tsIVSpec);
				mTrafficDecryptEngine.init(Cipher.DECRYPT_MODE, aesKeySpec, tsIVSpec);
			} else {
				mTrafficEngine.init(Cipher.ENCRYPT_MODE, aesKeySpec);
				mTrafficDecryptEngine.init(Cipher.DECRYPT_MODE, aesKeySpec);
			}
		} catch (Throwable t) {
			throw new IACryptoServiceException("ERR_CRYPTOSERVICE_TRAFFICINIT", t);
		}
		mCryptoServiceInitialized = true;
	}
	
	/**
	 * @return	<code>len</code> rounded up to a whole number of blocks of <code>blockSize</code> bytes.
	 */
	private static int wholeBlocks(int len, int blockSize) {
		return (len + blockSize - 1) / blockSize * blockSize;
	}
	
	/**
	 * Processes the specified plaintext for authentication purposes.
	 * 
	 * @param	data
	 * 			<i>(NOT NULL)</i> The plaintext to be processed.
	 * @return	<i>(NOT NULL)</i> The processed data.
	 * @throws	IACryptoServiceException
	 */
	@NotNull
	public byte[] authTransform(@NotNull byte[] data) throws IACryptoServiceException {
		if (null == data)		throw new NullPointerException("data is a null reference.");
		if (!mCryptoServiceInitialized)		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INIT");
		return authTransform(data, 0, data.length);
	}
	
	/**
	 * Processes the specified plaintext for authentication purposes.
	 * 
	 * @param	data
	 * 			<i>(NOT NULL)</i> The plaintext to be processed.
	 * @param	off
	 * 			<i>(NOT LESS THAN <code>0</code>)</i> The starting index of the byte array to be processed.
	 * @param	len
	 * 			<i>(GREATER THAN <code>0</code>)</i> The amount of bytes starting <code>off</code> to be processed.<br>
	 * 			<i>(E.g., <code>off</code> = 10 and <code>len</code> = 20 means that all bytes, starting from index 10 up
	 * 			 to and including 29, will be processed)</i>
	 * @return	<i>(NOT NULL)</i> The processed data.
	 * @throws	IACryptoServiceException
	 */
	@NotNull
	public byte[] authTransform(@NotNull byte[] data, int off, int len) throws IACryptoServiceException {
		if (null == data)		throw new NullPointerException("data is a null reference.");
		if (0 > off)		throw new IndexOutOfBoundsException("off is less than zero.");
		if (0 >= len)		throw new IndexOutOfBoundsException("count is less than or equal to zero.");
		if (off + len > data.length)		throw new IndexOutOfBoundsException("off+len is greater than the length of data.");
		if (!mCryptoServiceInitialized)		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INIT");
		
		byte[] authenticationData = null;
		try {
			if (0 != len % mAuthEngine.getBlockSize()) {//we need to pad our data
				byte[] paddedData = new byte[wholeBlocks(len, mAuthEngine.getBlockSize())];
				System.arraycopy(data, off, paddedData, 0, len);
				authenticationData = paddedData;
				off = 0; len = paddedData.length;
			} else {
				authenticationData = data;
			}
			authenticationData = mAuthEngine.update(authenticationData, off, len);
		} catch (Throwable t) {
			throw new IACryptoServiceException("ERR_CRYPTOSERVICE_AUTHTRANSFORM", t);
		}
		return authenticationData;
	}
	
	/**
	 * Encrypts the specified plaintext data for session traffic purposes.
	 * 
	 * @param	b
	 * 			<i>(NOT NULL)</i> The plaintext to be encrypted.
	 * @param	off
	 * 			<i>(NOT LESS THAN <code>0</code>)</i> The starting index of the byte array to be encrypted.
	 * @param	len
	 * 			<i>(GREATER THAN <code>0</code>)</i> The amount of bytes starting <code>off</code> to be encrypted.<br>
	 * 			<i>(E.g., <code>off</code> = 10 and <code>len</code> = 20 means that all bytes, starting from index 10 up
	 * 			 to and including 29, will be encrypted)</i>
	 * @return	<i>(NOT NULL)</i> The encrypted data.
	 * @throws	IACryptoServiceException
	 */
	@NotNull
	public byte[] trafficEncrypt(@NotNull byte[] b, int off, int len) throws IACryptoServiceException {
		if (null == b)		throw new NullPointerException("b is a null reference.");
		if (0 > off)		throw new IndexOutOfBoundsException("off is less than zero.");
		if (0 >= len)		throw new IndexOutOfBoundsException("len is less than or equal to zero.");
		if (off + len > b.length)		throw new IndexOutOfBoundsException("off+len is greater than the length of b.");
		if (!mCryptoServiceInitialized)		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INIT");
		
		byte[] cipherData = null;
		try {
			if (0 != len % mTrafficEngine.getBlockSize()) {//we need to pad our data
				byte[] paddedData = new byte[wholeBlocks(len, mTrafficEngine.getBlockSize())];
				System.arraycopy(b, off, paddedData, 0, len);
				cipherData = paddedData;
				off = 0; len = paddedData.length;
			} else {
				cipherData = b;
			}
			cipherData = mTrafficEngine.update(cipherData, off, len);
		} catch (Throwable t) {
			throw new IACryptoServiceException("ERR_CRYPTOSERVICE_TRAFFICENCRYPT", t);
		}
		return cipherData;
	}
	
	/**
	 * Decrypts the specified data (using the initialized traffic cipher).
	 * 
	 * @param	b
	 * 			<i>(NOT NULL)</i> The encrypted data to be decrypted.
	 * @param	off
	 * 			<i>(NOT LESS THAN <code>0</code>)</i> The starting index of the byte array to be decrypted.
	 * @param	len
	 * 			<i>(GREATER THAN <code>0</code>)</i> The amount of bytes starting <code>off</code> to be decrypted.<br>
	 * 			<i>(E.g., <code>off</code> = 10 and <code>len</code> = 20 means that all bytes, starting from index 10 up
	 * 			 to and including 29, will be decrypted)</i>
	 * @return	<i>(NOT NULL)</i> The processed data.
	 * @throws	IACryptoServiceException
	 */
	@NotNull
	public byte[] trafficDecrypt(@NotNull byte[] b, int off, int len) throws IACryptoServiceException {
		if (null == b)		throw new NullPointerException("b is a null reference.");
		if (0 > off)		throw new IndexOutOfBoundsException("off is less than zero.");
		if (0 >= len)		throw new IndexOutOfBoundsException("len is less than or equal to zero.");
		if (off + len > b.length)		throw new IndexOutOfBoundsException("off+len is greater than the length of b.");
		if (!mCryptoServiceInitialized)		throw new IACryptoServiceException("ERR_CRYPTOSERVICE_INIT");
		
		byte[] decryptedData = null;
		try {
			if (0 != len % mTrafficEngine.getBlockSize()) {//we need to pad our data
				byte[] paddedData = new byte[wholeBlocks(len, mTrafficEngine.getBlockSize())];
				System.arraycopy(b, off, paddedData, 0, len);
				decryptedData = paddedData;
				off = 0; len = paddedData.length;
			} else {
				decryptedData = b;
			}
			decryptedData = mTrafficDecryptEngine.update(decryptedData, off, len);
		} catch (Throwable t) {
			throw new IACryptoServiceException("ERR_CRYPTOSERVICE_TRAFFICDECRYPT", t);
		}
		return decryptedData;
	}
}
