package com.renlador.imisarc.client;

import com.renlador.annotation.NotNull;
import com.renlador.util.Convert;

/**
 * Static helpers converting object identifiers between strings and bytes. Type and encoding are
 * inferred from string length alone, so the six lengths must stay distinct. For 24 bytes they are
 * Base16 48, Base64 32 and Base85 30. For 32 bytes they are 64, 43 (unpadded) and 40.
 */
class IAObjectIdEncoder {
    /*
     * Length of identifiers in long Base16 representation. 
     */
    private static final int OBJIDENTLEN_LONGBASE16 = 64;

    /*
     * Length of identifiers in short Base16 representation. 
     */
    private static final int OBJIDENTLEN_SHORTBASE16 = 48;

    /*
     * Length of identifiers in long Base64 representation. 
     */
    private static final int OBJIDENTLEN_LONGBASE64 = 43;

    /*
     * Length of identifiers in short Base64 representation. 
     */
    private static final int OBJIDENTLEN_SHORTBASE64 = 32;

    /*
     * Length of identifiers in long Base85 representation. 
     */
    private static final int OBJIDENTLEN_LONGBASE85 = 40;

    /*
     * Length of identifiers in short Base85 representation. 
     */
    private static final int OBJIDENTLEN_SHORTBASE85 = 30;

    /**
     * Encodes the specified object identifier stored in string format into a byte array.
     * @param id Object identifier in string format.
     * @return Object identifier in byte array form.
     * @throws IAObjectIdEncoderException Invoked if the string representation of an object identifier is invalid.
     */
    @NotNull
    public static byte[] toBinary(@NotNull String id) throws IAObjectIdEncoderException {
        if (null == id)
            throw new NullPointerException("id is a null reference.");
        // An empty string gives an empty array rather than an error, mirroring toString returning
        // "" for an empty array.
        if (id.equals(""))
            return new byte[0];

        byte[] result = null;
        try {
            // The length alone picks the decoder. Any NumberFormatException, including the one for
            // an unknown length, is rethrown as IAObjectIdEncoderException.
            switch (id.length()) {
                case OBJIDENTLEN_SHORTBASE16:
                case OBJIDENTLEN_LONGBASE16:
                    result = Convert.base16ToBytes(id);
                    break;
                case OBJIDENTLEN_SHORTBASE64:
                case OBJIDENTLEN_LONGBASE64:
                    result = Convert.base64UrlToBytes(id);
                    break;
                case OBJIDENTLEN_SHORTBASE85:
                case OBJIDENTLEN_LONGBASE85:
                    result = Convert.base85ToBytes(id);
                    break;
                default:
                    throw new NumberFormatException("Invalid object identifier length.");
            }
            return result;
        } catch (NumberFormatException ex) {
            throw new IAObjectIdEncoderException("Invalid string representation of the object identifier.", ex);
        }
    }

    /**
     * Encodes the specified object identifier stored in byte array into a string format.
     * @param id Object identifier in byte array form.
     * @param type Object identifier type.
     * @param encoding String representation encoding for the object identifier.
     * @return Object identifier in string format.
     * @throws IAObjectIdEncoderException Invoked if the specified object identifier type is invalid or invalid bytes have been specified.
     */
    @NotNull
    public static String toString(@NotNull byte[] id, IAObjectIdType type, IAObjectIdEncoding encoding) throws IAObjectIdEncoderException {
        if (null == id)
            throw new NullPointerException("id is a null reference.");
        return toString(id, 0, id.length, type, encoding);
    }

    /**
     * Encodes the specified object identifier stored in byte array into a string format.
     * @param b Object identifier in byte array form.
     * @param off Initial offset on the array of bytes.
     * @param len Number of bytes containing information in the array.
     * @param type Object identifier type.
     * @param encoding String representation encoding for the object identifier.
     * @return Object identifier in string format.
     * @throws IAObjectIdEncoderException Invoked if the specified object identifier type is invalid or invalid bytes have been specified.
     */
    @NotNull
    public static String toString(@NotNull byte[] b, int off, int len, IAObjectIdType type, IAObjectIdEncoding encoding) throws IAObjectIdEncoderException {
        // Parameter sanity tests.
        if (null == b)
            throw new NullPointerException("b is a null reference.");
        if (0 > off)
            throw new IndexOutOfBoundsException("off is negative.");
        if (0 > len)
            throw new IndexOutOfBoundsException("len is negative.");
        if (off + len > b.length)
            throw new IndexOutOfBoundsException("off+len is greater than the length of b.");

        // Handle zero-byte arrays.
        if (0 == b.length)
            return "";

        // len must match the type: 24 bytes for ID192, 32 for ID256. A null type or encoding makes
        // the enum switch throw NullPointerException.
        switch (type) {
            case ID192:
                if (24 != len)
                    throw new IAObjectIdEncoderException("Length does not correspond to the object identifier type.");
                break;
            case ID256:
                if (32 != len)
                    throw new IAObjectIdEncoderException("Length does not correspond to the object identifier type.");
                break;
            default:
                throw new IAObjectIdEncoderException("Invalid object identifier type.");
        }

        String result;
        switch (encoding) {
            case BASE16:
                result = Convert.bytesToBase16(b, off, len);
                break;
            case BASE64:
                result = Convert.bytesToBase64Url(b, off, len);
                break;
            case BASE85:
                result = Convert.bytesToBase85(b, off, len);
                break;
            default:
                throw new IAObjectIdEncoderException("Invalid object identifier encoding.");
        }
        return result;
    }

    /**
     * Returns the type of the specified object identifier stored in string format.
     * @param id Object identifier in string format.
     * @return Object identifier type.
     * @throws IAObjectIdEncoderException Invoked if the string representation of an object identifier is invalid.
     */
    public static IAObjectIdType getType(@NotNull String id) throws IAObjectIdEncoderException {
        if (null == id)
            throw new NullPointerException("id is a null reference.");
        // Only the length is checked, not the characters, so a wrong-alphabet string still gets a
        // type.
        switch (id.length()) {
            case OBJIDENTLEN_LONGBASE16:
            case OBJIDENTLEN_LONGBASE64:
            case OBJIDENTLEN_LONGBASE85:
                return IAObjectIdType.ID256;
            case OBJIDENTLEN_SHORTBASE16:
            case OBJIDENTLEN_SHORTBASE64:
            case OBJIDENTLEN_SHORTBASE85:
                return IAObjectIdType.ID192;
            default:
                throw new IAObjectIdEncoderException("Invalid object identifier length.");
        }
    }

    /**
     * Returns the encoding of the specified object identifier stored in string format.
     * @param id Object identifier in string format.
     * @return Object identifier encoding.
     * @throws IAObjectIdEncoderException Invoked if the string representation of the object identifier is invalid.
     */
    public static IAObjectIdEncoding getEncoding(@NotNull String id) throws IAObjectIdEncoderException {
        if (null == id)
            throw new NullPointerException("id is a null reference.");
        // Length-only like getType: a 48-character string is reported as BASE16 whatever it
        // contains.
        switch (id.length()) {
            case OBJIDENTLEN_LONGBASE16:
            case OBJIDENTLEN_SHORTBASE16:
                return IAObjectIdEncoding.BASE16;
            case OBJIDENTLEN_LONGBASE64:
            case OBJIDENTLEN_SHORTBASE64:
                return IAObjectIdEncoding.BASE64;
            case OBJIDENTLEN_LONGBASE85:
            case OBJIDENTLEN_SHORTBASE85:
                return IAObjectIdEncoding.BASE85;
            default:
                throw new IAObjectIdEncoderException("Invalid object identifier length.");
        }
    }
}
