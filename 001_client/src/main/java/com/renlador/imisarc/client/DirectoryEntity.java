/*
 * Read-only view of one directory record. The text fields, security class and icon come straight
 * from the wrapped traffic data. The enabled, deleted and has-icon answers instead test bits of a
 * flag vector built once from that data's flags.
 */
package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.annotation.Nullable;
import com.renlador.util.BitVector64;

public class DirectoryEntity
{
    private static long mMaskEnabled = BitVector64.createMask();
    /**
     * Static fields initialise in textual order, so mMaskEnabled is already set when passed here;
     * reordering these lines would pass the default 0 instead.
     */
    private static long mMaskDeleted = BitVector64.createMask(mMaskEnabled);
    private static long mMaskHasIcon = BitVector64.createMask(1L << 6);

    private G1XmlTraffic.ReadDirectoryEntity mData;
    private BitVector64 mFlags;

    DirectoryEntity(@NotNull G1XmlTraffic.ReadDirectoryEntity data)
    {
        mData = data;
        // Flags are read only here, so the three bit tests reflect the data's flags as they were
        // at construction.
        mFlags = new BitVector64(mData.getFlags());
    }

    @NotNull
    G1XmlTraffic.ReadDirectoryEntity getData()
    {
        return mData;
    }

    public DirectoryEntityType getType()
    {
        return mData.getType();
    }

    @NotNull
    public String getSubject()
    {
        return mData.getSubject();
    }

    @NotNull
    public String getFirstName()
    {
        return mData.getFirstName();
    }

    @NotNull
    public String getLastName()
    {
        return mData.getLastName();
    }

    @NotNull
    public String getEmail()
    {
        return mData.getEmail();
    }

    @NotNull
    public String getDescription()
    {
        return mData.getDescription();
    }

    public long getSecurityClass()
    {
        return mData.getSecurityClass();
    }

    @Nullable
    public Icon getIcon()
    {
        return mData.getIcon();
    }

    public boolean hasIcon()
    {
        return mFlags.getBit(mMaskHasIcon);
    }

    public boolean isEnabled()
    {
        return mFlags.getBit(mMaskEnabled);
    }

    public boolean isDeleted()
    {
        return mFlags.getBit(mMaskDeleted);
    }
}
