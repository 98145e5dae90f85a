/*
 * Nine SRP group choices, named by size, with no numeric codes attached.
 */
package com.renlador.imisarc.client;

public enum AuthenticationSrpGroup
{
    GROUP512,
    GROUP768,
    GROUP1024,
    GROUP1536,
    GROUP2048,
    GROUP3072,
    GROUP4096,
    GROUP6144,
    GROUP8192;
}
