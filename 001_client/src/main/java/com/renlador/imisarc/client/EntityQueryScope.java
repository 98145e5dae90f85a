package com.renlador.imisarc.client;

/**
 * This enumeration contains values which represet the possible entity query scopes.
 * 
 */
public enum EntityQueryScope {
	/**
	 * Declaration order fixes ordinal values; append new scopes at the end.
	 */
	PROPERTIES,
	TEMPLATES,
	PARENT_INFO,
	REFERENCES,
	DRAFT,
	VERSIONS
}
