/*
 * Three ways to reach an entity: create it, or open it read-only or read-write.
 */
package com.renlador.imisarc.client;

public enum EntityAccess
{
    CREATE,
    OPEN_READ_ONLY,
    OPEN_READ_WRITE;
}
