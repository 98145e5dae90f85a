/*
 * Authentication methods, each tied to an integer code that value() reads and valueOf(int) maps
 * back to its constant.
 */
package com.renlador.imisarc.client;

public enum AuthenticationType
{
    NONE(0),
    PRE_SHARED_KEY(1),
    LOCAL_CREDENTIALS(2),
    LDAP_CREDENTIALS(3),
    KERBEROS5_SERVICE_TICKET(4),
    PRE_AUTHENTICATE(4096);

    AuthenticationType(int value)
    {
        mValue = value;
    }

    int value()
    {
        return mValue;
    }

    /**
     * Linear search over the codes: valueOf(4096) gives PRE_AUTHENTICATE, while an unlisted code
     * such as 5 throws IllegalArgumentException.
     */
    static AuthenticationType valueOf(int value)
    {
        for (AuthenticationType e : values())
            if (value == e.value())
                return e;

        throw new IllegalArgumentException("Enum type has no constant with the specified value");
    }

    private final int mValue;
}
