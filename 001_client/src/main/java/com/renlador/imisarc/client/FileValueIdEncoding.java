package com.renlador.imisarc.client;

/**
 * This enumeration contains values which represent the possible encodings
 * of binary data for file keys.
 * 
 * @see FileValueIdType
 */
public enum FileValueIdEncoding {
	/**
	 * Same constants as EntityIdEncoding, but a separate type that does not convert.
	 */
	BASE16,
	BASE64,
	BASE85
}
