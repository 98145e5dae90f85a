package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.security.MessageDigestMD2;
import com.renlador.security.MessageDigestMD4;
import com.renlador.security.MessageDigestSHA0;

import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.Random;

/**
 * Class that performs operations as required by
 * the server protection mechanism.
 */
class IAServerProtection
{
	//
	// CONSTANTS
	//

	// Maximum size of the authentication buffer
	public static final int MAX_AUTHSIZE = 161;


	//
	// STATICS
	//

	// Resources
	private static IACResourceBundle mResources = IACResourceBundle.getInstance();


	//
	// MEMBERS
	//

	// Buffer to store authentication data
	private byte[] mAuthBuffer = new byte[IAServerProtection.MAX_AUTHSIZE];
	// Length of the authentication buffer
	private int mAuthBufferLength = 0;
	// Message that is digested
	private byte[] mMessage;
	// Length of the message
	private int mMessageLength;
	// Message digest (hash) engine
	MessageDigest mMDEngine;

	/**
	 * Get the encode authentication data.
	 * @param data an array to store the authentication data
	 * @return the number of array items (bytes) that were used
	 */
	int getAuthData(@NotNull byte[] data) {
		if (null == data) {
			throw new NullPointerException("data is a null reference.");
		}
		if (data.length < mAuthBufferLength) {
			throw new IllegalArgumentException("data array is too small.");
		}
		System.arraycopy(mAuthBuffer, 0, data, 0, mAuthBufferLength);
		return this.mAuthBufferLength;
	}

	/**
	 * Get the length of the encode authentication data.
	 */
	int getAuthLength() {
		return this.mAuthBufferLength;
	}

	/**
	 * Get the length of the message data.
	 */
	int getMessageLength() {
		return this.mMessageLength;
	}

	/**
	 * Generates a random message of 15 to 141 bytes.
	 */
	void generateMessage() {
		Random randGenerator = new Random();
		mMessageLength = randGenerator.nextInt();
		mMessageLength = (mMessageLength < 0 ? - mMessageLength : mMessageLength) % 127 + 15;
		mMessage = new byte[mMessageLength];
		for (int i = 0; i < mMessageLength; i++) {
			mMessage[i] = (byte)(
				randGenerator.nextInt(26) + 65
			);
		}
	}

	/**
	 * Create a message digest engine.
	 * @param message a buffer that represents a message of unknown form
	 * @param messageLength the length of the message
	 * @throws IAServerProtectionException
	 */
	private void initMDEngine(
		@NotNull byte[] message,
		int messageLength
	) throws IAServerProtectionException {
		// method properties
		mMessage = message;
		mMessageLength = messageLength;

		// pick a message digest engine based on a hash of the
		// message bytes
		int sum = 0;
		for (int i = 0; i < mMessageLength; i++) {
			sum += mMessage[i] * (i % 4);
			sum %= 4;
		}

		// message digest engine
		mMDEngine = null;

		// use one of the supported hash engines
		switch (sum) {
		case 0:
			try {
				mMDEngine = new MessageDigestMD2();
			}
			catch (Throwable e) {
				throw new IAServerProtectionException(
					MessageFormat.format(
						mResources.getString("ERR_SRVPROT_MDINIT"),
						"MD2"
					),
					e
				);
			}
			break;
		case 1:
			try {
				mMDEngine = new MessageDigestMD4();
			}
			catch (Throwable e) {
				throw new IAServerProtectionException(
					MessageFormat.format(
						mResources.getString("ERR_SRVPROT_MDINIT"),
						"MD4"
					),
					e
				);
			}
			break;
		case 2:
			try {
				// just use one of the JDK implementations
				mMDEngine = MessageDigest.getInstance("MD5");
			}
			catch (Throwable e) {
				throw new IAServerProtectionException(
					MessageFormat.format(
						mResources.getString("ERR_SRVPROT_MDINIT"),
						"MD5"
					),
					e
				);
			}
			break;
		case 3:
			try {
				mMDEngine = new MessageDigestSHA0();
			}
			catch (Throwable e) {
				throw new IAServerProtectionException(
					MessageFormat.format(
						mResources.getString("ERR_SRVPROT_MDINIT"),
						"SHA-0"
					),
					e
				);
			}
			break;
		default:
			throw new IAServerProtectionException(
				mResources.getString("ERR_SRVPROT_NOMDENGINE")
			);
		}
	}

	/**
	 * Encodes a buffer and stores the message digest (hash).
	 * @param message a buffer that represents a message of unknown form
	 * @param messageLength the length of the message
	 * @throws IAServerProtectionException
	 */
	void digestMessage(
		@NotNull byte[] message,
		int messageLength
	) throws IAServerProtectionException {
		if (null == message) {
			throw new NullPointerException("message is a null reference.");
		}
		if (message.length < messageLength) {
			throw new IllegalArgumentException("message array is too small.");
		}

		// create the digest engine if it has not yet been created
		if (mMDEngine == null) {
			initMDEngine(message, messageLength);
		}

		mAuthBufferLength = mMessageLength + mMDEngine.getDigestLength();

		mMDEngine.reset();

		mMDEngine.update(mMessage, 0, mMessageLength);

		byte[] digest = mMDEngine.digest();

		if (null == mAuthBuffer) {
			mAuthBuffer = new byte[mAuthBufferLength];
		}
		else if (mAuthBuffer.length < mAuthBufferLength) {
			throw new IAServerProtectionException(
				"ERR_SRVPROT_MDERROR"
			);
		}

		// copy the contents of the message and the message digest
		System.arraycopy(
			mMessage,
			0,
			mAuthBuffer,
			0,
			mMessageLength
		);

		System.arraycopy(
			digest,
			0,
			mAuthBuffer,
			mMessageLength,
			mAuthBufferLength - mMessageLength
		);
	}

	/**
	 * Generates a message and encodes it.
	 * @param authBuffer a buffer to store authentication data
	 * @throws IAServerProtectionException
	 */
	void generateAuth(@NotNull byte[] authBuffer)
		throws IAServerProtectionException
	{
		if (null == authBuffer) {
			throw new NullPointerException("authBuffer is a null reference.");
		}
		if (authBuffer.length < mAuthBufferLength) {
			throw new IllegalArgumentException("authBuffer array is too small.");
		}
		generateMessage();
		digestMessage(mMessage, mMessageLength);
		System.arraycopy(
			mAuthBuffer,
			0,
			authBuffer,
			0,
			mAuthBufferLength
		);
	}
}
