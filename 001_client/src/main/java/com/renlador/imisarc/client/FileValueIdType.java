package com.renlador.imisarc.client;

/**
 * This enumeration contains values which represent the possible values of 
 * the size of the binary data used for file keys.
 */
public enum FileValueIdType {
	/**
	 * Same constants as EntityIdType, but a separate type for file keys.
	 */
	ID192,
	ID256
}
