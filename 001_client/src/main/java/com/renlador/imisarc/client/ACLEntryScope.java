package com.renlador.imisarc.client;

/**
 * Provides the scope of an ACE in the ACL.
 */
public enum ACLEntryScope {

	/**
	 * Scope not set or not recognized. As the first constant, its ordinal is zero.
	 */
	UNKNOWN,

    /**
     * Access is denied by an entry inherited by the ACL's object.
     * This entry cannot be modified by the local user.
     */
    INHERITED_DENY,

    /**
     * Access is allowed by an entry inherited by the ACL's object.
     * This entry cannot be modified or deleted by the local user's session.
     */
    INHERITED_ALLOW,

    /**
     * Access is denied by an entry.
     * This entry can be modified or deleted by the local user's session.
     */
    EXPLICIT_DENY,

    /**
     * Access is allowed by an entry explicitly inserted into the ACL.
     * This entry can be modified or deleted by the local user's session.
     */
    EXPLICIT_ALLOW}
