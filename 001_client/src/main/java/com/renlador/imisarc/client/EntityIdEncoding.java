package com.renlador.imisarc.client;

/**
 * This enumeration contains values which represent the possible encodings 
 * of binary data for entity ids.
 */
public enum EntityIdEncoding {
	/**
	 * Declaration order fixes ordinal values; append new encodings at the end.
	 */
	BASE16,
	BASE64,
	BASE85
}
