package com.renlador.imisarc.client;

/**
 * This enumeration contains the possible entity types.
 */
public enum EntityType {
	/**
	 * Unlike EntityCollection.Filter, this enum also has ANY, which names no single type.
	 */
	CLASS,
	FOLDER,
	DOCUMENT,
	ANY
}
