package com.renlador.imisarc.client;

/**
 * This enumeration contains values which represent the permissible values of the size
 * of the binary data used for entity ids.
 */
public enum EntityIdType {
	/**
	 * Declaration order fixes ordinal values; append new sizes at the end.
	 */
	ID192,
	ID256
}
