package com.renlador.imisarc.client;

/**
 * Provides the subject type of an ACE in the ACL.
 */
public enum ACLEntrySubjectType {

	/**
	 * Subject type not set or not recognized.
	 */
	UNKNOWN,

    /**
     * Subject denoted by directory entity id.
     */
    DIRECTORY_ENTITY,

    /**
     * Subject denoted by attribute filter.
     */
    ATTRIBUTE}
