/*
 * Kinds of directory entry returned by DirectoryEntity.getType(), with UNKNOWN listed first.
 */
package com.renlador.imisarc.client;

public enum DirectoryEntityType
{
    UNKNOWN,
    USER,
    GROUP
}
