package com.renlador.imisarc.client;

/**
 * Defines when a property value is readonly.
 */
public enum PropertyReadOnlyKind {

	/** a property can always be modified */
	NEVER,
	/** a property is always readonly */
	ALWAYS,
	/**
	 * an entity property can only change its value until the entity is created on
	 * the server
	 */
	AFTER_CREATE,
	/** an entity property can only change its value until first check-in */
	AFTER_CHECK_IN;

}
