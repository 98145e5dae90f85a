package com.renlador.imisarc.client;

import java.text.MessageFormat;

/**
 * Plain mutable holder with no locking or validation. Setters accept any value, including null.
 */
public class IAObjectOptions {
    // ////////////////////////////////////////////////////////////////////////
    // FIELDS
    // ////////////////////////////////////////////////////////////////////////

    private IAObjectIdType mIdType;
    private IAObjectIdEncoding mIdEncoding;
    private IAObjectIdKind mIdKind;

    // ////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS/FINALIZERS/STATIC CONSTRUCTORS
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Constructor for the object identifier options.
     */
    public IAObjectOptions() {
        // Defaults give a 32-byte identifier written as 64 hex digits.
        this.mIdType = IAObjectIdType.ID256;
        this.mIdEncoding = IAObjectIdEncoding.BASE16;
        this.mIdKind = IAObjectIdKind.INTERNAL;
    }

    // ////////////////////////////////////////////////////////////////////////
    // PROPERTY METHODS
    // ////////////////////////////////////////////////////////////////////////

    /**
     * Gets the object identifier type.<br>
     * <br>
     * The object identifier type describes the actual identifier's size. The default type is ID256.
     * @return the type of the object identifier.
     */
    public IAObjectIdType getIdType() {
        return mIdType;
    }

    /**
     * Sets the object identifier type.
     * @param value The type of the object identifier.
     */
    public void setIdType(IAObjectIdType value) {
        mIdType = value;
    }

    /**
     * Gets the object identifier encoding.<br>
     * <br>
     * The object identifier encoding describes the actual encoding of the identifier. The default encoding is Base16.
     * @return the type of the object identifier encoding.
     */
    public IAObjectIdEncoding getIdEncoding() {
        return mIdEncoding;
    }

    /**
     * Sets the object identifier encoding.
     * @param value The type of the object identifier encoding.
     */
    public void setIdEncoding(IAObjectIdEncoding value) {
        mIdEncoding = value;
    }

    /**
     * Gets the object identifier kind. <br>
     * <br>
     * The object identifier kind can be external or internal. The default value is internal.
     * @return the object identifier kind.
     */
    public IAObjectIdKind getIdKind() {
        return mIdKind;
    }

    /**
     * Sets the object identifier kind.
     * @param value The object identifier kind.
     */
    public void setIdKind(IAObjectIdKind value) {
        mIdKind = value;
    }

    // ////////////////////////////////////////////////////////////////////////
    // GLOBAL OVERLOADABLE PLUGIN METHODS
    // ////////////////////////////////////////////////////////////////////////

    @Override
    public String toString() {
        // Prints enum names; the defaults render as "ID256, BASE16, INTERNAL", and a null field
        // prints "null".
        return MessageFormat.format("{0}, {1}, {2}", mIdType, mIdEncoding, mIdKind);
    }

}
