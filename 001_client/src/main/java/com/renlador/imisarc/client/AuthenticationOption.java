/*
 * Keys for the option map in an AuthenticatingEvent: pre-shared key, user name, password and
 * Kerberos settings.
 */
package com.renlador.imisarc.client;

public enum AuthenticationOption
{
    PRE_SHARED_KEY,
    IMPERSONALIZATION_USER_NAME,
    USER_NAME,
    PASSWORD,
    KERBEROS_KDC,
    KERBEROS_SPN,
    KERBEROS_REALM,
    KERBEROS_TICKET
}
