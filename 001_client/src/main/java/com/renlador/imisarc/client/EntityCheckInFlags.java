/*
 * Two check-in choices for an entity: discard, or replace.
 */
package com.renlador.imisarc.client;

public enum EntityCheckInFlags
{
    DISCARD,
    REPLACE;
}
