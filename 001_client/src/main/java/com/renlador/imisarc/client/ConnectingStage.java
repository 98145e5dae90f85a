/*
 * Stages a ConnectingEvent reports; each of its three constructors fixes exactly one of these.
 */
package com.renlador.imisarc.client;

public enum ConnectingStage
{
    SESSION_INITIALIZATION,
    REMOTE_CERTIFICATE_VALIDATION,
    LOCAL_CERTIFICATE_SELECTION;
}
