package com.renlador.imisarc.client;

/**
 * Values 0 to 4 equal the ordinals. UNKNOWN is 0.
 */
enum AuthType {

	/**
     * No authentication.
     */
    UNKNOWN(0),

    /**
     * SRP 6a authentication.
     */
    SRP6A(1),

    /**
     * Basic authentication.
     */
    GETMETH(2),

    /**
     * Transitively authenticate GETMETH against LDAP.
     */
    LDAP(3),

    /**
     * Kerberos authentication.
     */
    KRB5TGS(4);

	/**
	 * The enum internal value.
	 */
	private final int mValue;

	/**
	 * Private constructor for enum type with internal value.
	 * 
	 * @param v
	 *            The enum value.
	 */
	private AuthType(int v) {
		mValue = v;
	}

	/**
	 * Gets the internal enum value.
	 * 
	 * @return the value
	 */
	int value() {
		return mValue;
	}

	/**
	 * Finds an enum based on its internal value.
	 * 
	 * @param value
	 *            The value to find.
	 * @return The according enum object.
	 */
	static AuthType valueOf(int value) {
		// An unknown value throws IllegalArgumentException instead of mapping to UNKNOWN.
		for (AuthType e : values()) {
			if (value == e.value()) {
				return e;
			}
		}

		throw new IllegalArgumentException("Enum type has no constant with the specified value"); //$NON-NLS-1$
	}
}
