package com.renlador.imisarc.client;

/**
 * This enumeration contains values which represent the kind of an 
 * entity identifier
 */
public enum EntityIdKind {
	/**
	 * Declaration order fixes ordinal values; append new kinds at the end.
	 */
	NONE,
	INTERNAL,
	EXTERNAL,
	CLASSIFICATION_CODE
}
