package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;

/**
 * Message types for the binary object exchange, each read from or written to XML attributes and
 * child nodes.
 */
interface G1XmlTraffic {

    /**
     * Converts int values to and from their unsigned integer text form.
     */
    class UintConverter implements SingleValueConverter {
        public static String toString(int value) {
            return XmlConvert.toString(value, true);
        }

        public static int toIntValue(String value) {
            try {
                return XmlConvert.toUInt(value);
            } catch (java.lang.NumberFormatException ex) {
                throw new ConversionException("unsigned int value cannot be parsed.", ex);
            }
        }

        public boolean canConvert(Class type) {
            return type.equals(int.class) || type.equals(Integer.class);
        }

        /**
         * A null object gives null text rather than an exception.
         */
        public String toString(Object obj) {
            String string = null;

            if (null != obj) {
                string = toString(((Integer) obj).intValue());
            }

            return string;
        }

        /**
         * Null or empty text gives a null Integer rather than a parse error. The static toIntValue
         * has no such check.
         */
        public Object fromString(String str) {
            Integer obj = null;

            if ((null != str) && (0 < str.length())) {
                obj = toIntValue(str);
            }

            return obj;
        }
    }

    /**
     * Converts long values to and from signed long text, unlike UlongConverter, which uses the
     * unsigned forms.
     */
    class LongConverter implements SingleValueConverter {
        public static String toString(long value) {
            return XmlConvert.toString(value, false);
        }

        public static long toLongValue(String value) {
            try {
                return XmlConvert.toLong(value);
            } catch (java.lang.NumberFormatException ex) {
                throw new ConversionException("long value cannot be parsed.", ex);
            }
        }

        /**
         * Accepts the same types as UlongConverter, so canConvert cannot choose between them. The
         * converter registered or called explicitly decides whether a long is read as signed or
         * unsigned.
         */
        public boolean canConvert(Class type) {
            return type.equals(long.class) || type.equals(Long.class);
        }

        public String toString(Object obj) {
            String string = null;

            if (null != obj) {
                string = toString(((Long) obj).longValue());
            }

            return string;
        }

        /**
         * Null or empty text gives a null Long rather than a parse error.
         */
        public Object fromString(String str) {
            Long obj = null;

            if ((null != str) && (0 < str.length())) {
                obj = toLongValue(str);
            }

            return obj;
        }
    }

    /**
     * Converts long values to and from unsigned long text.
     */
    class UlongConverter implements SingleValueConverter {
        public static String toString(long value) {
            return XmlConvert.toString(value, true);
        }

        public static long toLongValue(String value) {
            try {
                return XmlConvert.toULong(value);
            } catch (java.lang.NumberFormatException ex) {
                throw new ConversionException("ulong value cannot be parsed.", ex);
            }
        }

        public boolean canConvert(Class type) {
            return type.equals(long.class) || type.equals(Long.class);
        }

        public String toString(Object obj) {
            String string = null;

            if (null != obj) {
                string = toString(((Long) obj).longValue());
            }

            return string;
        }

        /**
         * Null or empty text gives a null Long rather than a parse error.
         */
        public Object fromString(String str) {
            Long obj = null;

            if ((null != str) && (0 < str.length())) {
                obj = toLongValue(str);
            }

            return obj;
        }
    }

    /**
     * Interface that has to be implemented by serializable types.
     */
    public interface IConvertible {
        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context);

        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context);
    }

    /**
     * Represents a binary object create response message.
     */
    class BinaryObjectCreateRsp implements IConvertible {
        public int mVersion;
        public int mId;
        public long mHandle;
        public long mValueId;
        public Integer mCompressionId;

        /**
         * Response messages are only read, never written, so marshalling always throws.
         */
        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Serialization is not supported.");
        }

        /**
         * The attributes v, id, h and vi are all parsed. A malformed value ends in a
         * ConversionException.
         */
        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));

            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
            mValueId = UlongConverter.toLongValue(reader.getAttribute("vi"));

            // cx is optional: when it is absent the compression id stays null. When it is present
            // it is parsed as an unsigned int. An empty cx is not mapped to null as fromString
            // would do.
            String cxString = reader.getAttribute("cx");
            mCompressionId = (null == cxString)
                    ? null
                    : Integer.valueOf(UintConverter.toIntValue(cxString));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public long getHandle() {
            return mHandle;
        }

        public long getValueId() {
            return mValueId;
        }

        public Integer getCompressionId() {
            return mCompressionId;
        }
    }

    /**
     * Represents a binary object create request message.
     */
    class BinaryObjectCreate2Req implements IConvertible {
        public int mVersion;
        public int mId;
        public String mContentType;
        /**
         * Holds the file value id format as one type letter followed by two encoding digits. For
         * example, ID192 with BASE64 gives "S64".
         */
        public String mFileValueIdFormat;
        public AuditTrailMessage mAuditTrailMsg;

        public BinaryObjectCreate2Req(String contentType,
                FileValueIdType fileValueIdType,
                FileValueIdEncoding fileValueIdEncoding,
                AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mContentType = contentType;
            // This seed must be set before the two setters below, because each one keeps part of
            // the current string, a substring or its first character. "L16" stands for ID256 with
            // BASE16 until they run.
            mFileValueIdFormat = "L16";
            mAuditTrailMsg = null;

            // A null type or encoding fails here with a NullPointerException from the switch.
            setFileValueIdType(fileValueIdType);
            setFileValueIdEncoding(fileValueIdEncoding);
            setAuditTrailMessage(auditTrailMessage);
        }

        /**
         * Every attribute is added before the "am" child is started. After startNode, addAttribute
         * would apply to the child instead.
         */
        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));

            // mi and vie are written only when they are non-null. v and id are always written.
            if (null != mContentType) {
                writer.addAttribute("mi", mContentType);
            }

            if (null != mFileValueIdFormat) {
                writer.addAttribute("vie", mFileValueIdFormat);
            }

            if (null != mAuditTrailMsg) {
                writer.startNode("am");
                context.convertAnother(mAuditTrailMsg);
                writer.endNode();
            }
        }

        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public String getContentType() {
            return mContentType;
        }

        public void setContentType(String value) {
            mContentType = value;
        }

        public AuditTrailMessage getAuditTrailMessage() {
            return mAuditTrailMsg;
        }

        /**
         * Stores a new AuditTrailMessage built from the argument, not the argument itself. Null
         * clears it.
         */
        public void setAuditTrailMessage(AuditTrailMessage value) {
            mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(
                    value);
        }

        public FileValueIdType getFileValueIdType() {
            // Only the first character selects the type. An unknown letter throws rather than
            // falling back to a default.
            switch ((mFileValueIdFormat.charAt(0))) {
            case 'L':
                return FileValueIdType.ID256;

            case 'S':
                return FileValueIdType.ID192;

            default:
                throw new IllegalArgumentException(
                        "Invalid file value identifier type.");
            }
        }

        public void setFileValueIdType(FileValueIdType value) {
            switch (value) {
            case ID192:
                // Replaces only the type letter and keeps the encoding digits. "L64" becomes
                // "S64".
                mFileValueIdFormat = 'S' + mFileValueIdFormat.substring(1);

                break;

            case ID256:
                mFileValueIdFormat = 'L' + mFileValueIdFormat.substring(1);

                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid file value identifier type.");
            }
        }

        public FileValueIdEncoding getFileValueIdEncoding() {
            // Everything after the type letter must be exactly "16", "64" or "85".
            String str = mFileValueIdFormat.substring(1);

            if (str.equals("16")) {
                return FileValueIdEncoding.BASE16;
            } else if (str.equals("64")) {
                return FileValueIdEncoding.BASE64;
            } else if (str.equals("85")) {
                return FileValueIdEncoding.BASE85;
            } else {
                throw new IllegalArgumentException(
                        "Invalid file value identifier encoding.");
            }
        }

        public void setFileValueIdEncoding(FileValueIdEncoding value) {
            switch (value) {
            case BASE16:
                // Keeps the type letter and replaces the digits. "S16" becomes "S85".
                mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "16";

                break;

            case BASE64:
                mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "64";

                break;

            case BASE85:
                mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "85";

                break;

            default:
                throw new IllegalArgumentException(
                        "Invalid file value identifier encoding.");
            }
        }
    }

    /**
     * Represents a binary object create response message.
     */
    class BinaryObjectCreate2Rsp implements IConvertible {
        public int mVersion;
        public int mId;
        public long mHandle;
        /**
         * The value id comes from the "vis" attribute as text, kept unparsed. It is null when the
         * attribute is absent.
         */
        public String mValueId;
        public Integer mCompressionId;

        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));

            mValueId = reader.getAttribute("vis");

            String cxString = reader.getAttribute("cx");
            mCompressionId = (null == cxString)
                    ? null
                    : Integer.valueOf(UintConverter.toIntValue(cxString));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public long getHandle() {
            return mHandle;
        }

        public String getValueId() {
            return mValueId;
        }

        public Integer getCompressionId() {
            return mCompressionId;
        }
    }

    /**
     * Represents a binary object open message.
     */
    class BinaryObjectOpenReq implements IConvertible {
        public int mVersion;
        public int mId;
        /**
         * The entity handle and mEntityId are meant to be alternatives: the setters clear one when
         * the other is set. A zero handle means no handle.
         */
        public long mEntityHandle;
        public String mMode;
        public String mValueName;
        public long mValueId;
        public AuditTrailMessage mAuditTrailMsg;
        public EntityId mEntityId;

        public BinaryObjectOpenReq(EntityAccess mode, long entityHandle,
                String valueName, long valueId,
                AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mEntityHandle = entityHandle;
            // This default is always overwritten by setMode. A null mode throws a
            // NullPointerException before the constructor completes.
            mMode = "RO";
            mValueName = valueName;
            mValueId = valueId;
            mAuditTrailMsg = null;
            mEntityId = null;
            setMode(mode);
            setAuditTrailMessage(auditTrailMessage);
        }

        public BinaryObjectOpenReq(EntityAccess mode,
                EntityIdKind entityIdKind, String entityId, String valueName,
                long valueId, AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mEntityHandle = 0;
            mMode = "RO";
            mValueName = valueName;
            mValueId = valueId;
            mAuditTrailMsg = null;
            // Addressing by entity id, so the handle stays 0.
            mEntityId = new EntityId(entityIdKind, entityId);
            setMode(mode);
            setAuditTrailMessage(auditTrailMessage);
        }

        /**
         * Neither a handle nor an entity id is given. The request is then written with h set to 0
         * and no "id" child.
         */
        public BinaryObjectOpenReq(EntityAccess mode, String valueName,
                long valueId, AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mEntityHandle = 0;
            mMode = "RO";
            mValueName = valueName;
            mValueId = valueId;
            mAuditTrailMsg = null;
            mEntityId = null;
            setMode(mode);
            setAuditTrailMessage(auditTrailMessage);
        }

        /**
         * h and vi are written in unsigned form even when they are 0. All attributes come before
         * the child nodes.
         */
        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));
            writer.addAttribute("h", UlongConverter.toString(mEntityHandle));
            writer.addAttribute("mo", mMode);
            writer.addAttribute("vn", mValueName);
            writer.addAttribute("vi", UlongConverter.toString(mValueId));

            if (null != mAuditTrailMsg) {
                writer.startNode("am");
                context.convertAnother(mAuditTrailMsg);
                writer.endNode();
            }

            if (null != mEntityId) {
                // This "id" child node holds the entity id. It is separate from the "id"
                // attribute, which holds the message id.
                writer.startNode("id");
                context.convertAnother(mEntityId);
                writer.endNode();
            }
        }

        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public long getEntityHandle() {
            return mEntityHandle;
        }

        public void setEntityHandle(long value) {
            mEntityHandle = value;

            // A non-zero handle replaces any entity id. Setting 0 leaves the entity id as it is.
            if (0 != value) {
                mEntityId = null;
            }
        }

        public EntityAccess getMode() {
            // Accepts "ro" and "rw" in any case. Any other string throws.
            if (mMode.equalsIgnoreCase("RO")) {
                return EntityAccess.OPEN_READ_ONLY;
            } else if (mMode.equalsIgnoreCase("RW")) {
                return EntityAccess.OPEN_READ_WRITE;
            }

            throw new IllegalArgumentException("Invalid entity access mode.");
        }

        public void setMode(EntityAccess value) {
            switch (value) {
            case OPEN_READ_ONLY:
                mMode = "RO";

                break;

            case OPEN_READ_WRITE:
                mMode = "RW";

                break;

            default:
                throw new IllegalArgumentException("Invalid entity access mode.");
            }
        }

        public String getValueName() {
            return mValueName;
        }

        public void setValueName(String value) {
            mValueName = value;
        }

        public long getValueId() {
            return mValueId;
        }

        public void setValueId(long value) {
            mValueId = value;
        }

        public AuditTrailMessage getAuditTrailMessage() {
            return mAuditTrailMsg;
        }

        public void setAuditTrailMessage(AuditTrailMessage value) {
            mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(
                    value);
        }

        public EntityId getEntityId() {
            return mEntityId;
        }

        /**
         * Stores a new EntityId built from the argument and resets the handle to 0, so the handle
         * is written as 0. Null only clears the id and leaves the handle unchanged.
         */
        public void setEntityId(EntityId value) {
            if (null != value) {
                mEntityId = new EntityId(value);
                mEntityHandle = 0;
            } else {
                mEntityId = null;
            }
        }
    }

    /**
     * Represents a binary object open response message.
     */
    class BinaryObjectOpenRsp implements IConvertible {
        public int mVersion;

        public int mId;

        public long mHandle;

        public long mSize;

        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Serialization is not supported.");
        }

        /**
         * The handle is read as unsigned, but the size "si" is read as a signed long.
         */
        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
            mSize = LongConverter.toLongValue(reader.getAttribute("si"));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public long getHandle() {
            return mHandle;
        }

        public long getSize() {
            return mSize;
        }
    }

    /**
     * Represents a binary object open message.
     */
    class BinaryObjectOpen2Req implements IConvertible {
        public int mVersion;
        public int mId;
        public long mEntityHandle;
        public String mMode;
        public String mValueName;
        /**
         * Unlike BinaryObjectOpenReq, the value id here is text sent as the "vis" attribute, not a
         * number in "vi".
         */
        public String mValueId;
        public AuditTrailMessage mAuditTrailMsg;
        public EntityId mEntityId;

        public BinaryObjectOpen2Req(EntityAccess mode, long entityHandle,
                String valueName, String valueId,
                AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mEntityHandle = entityHandle;
            mMode = "RO";
            mValueName = valueName;
            mValueId = valueId;
            mAuditTrailMsg = null;
            mEntityId = null;
            setMode(mode);
            setAuditTrailMessage(auditTrailMessage);
        }

        public BinaryObjectOpen2Req(EntityAccess mode, EntityIdKind entityIdKind,
                String entityId, String valueName, String valueId,
                AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mEntityHandle = 0;
            mMode = "RO";
            mValueName = valueName;
            mValueId = valueId;
            mAuditTrailMsg = null;
            // Addressing by entity id, so the handle stays 0.
            mEntityId = new EntityId(entityIdKind, entityId);
            setMode(mode);
            setAuditTrailMessage(auditTrailMessage);
        }

        public BinaryObjectOpen2Req(EntityAccess mode, String valueName,
                String valueId, AuditTrailMessage auditTrailMessage) {
            mVersion = 1;
            mId = 0;
            mEntityHandle = 0;
            mMode = "RO";
            mValueName = valueName;
            mValueId = valueId;
            mAuditTrailMsg = null;
            mEntityId = null;
            setMode(mode);
            setAuditTrailMessage(auditTrailMessage);
        }

        /**
         * Attributes are written before the "am" and "id" child nodes. h is always written, even
         * when it is 0.
         */
        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));
            writer.addAttribute("h", UlongConverter.toString(mEntityHandle));
            writer.addAttribute("mo", mMode);
            writer.addAttribute("vn", mValueName);
            writer.addAttribute("vis", mValueId);

            if (null != mAuditTrailMsg) {
                writer.startNode("am");
                context.convertAnother(mAuditTrailMsg);
                writer.endNode();
            }

            if (null != mEntityId) {
                writer.startNode("id");
                context.convertAnother(mEntityId);
                writer.endNode();
            }
        }

        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public long getEntityHandle() {
            return mEntityHandle;
        }

        public void setEntityHandle(long value) {
            mEntityHandle = value;

            // A non-zero handle replaces any entity id. Setting 0 leaves the entity id as it is.
            if (0 != value) {
                mEntityId = null;
            }
        }

        public EntityAccess getMode() {
            // Accepts "ro" and "rw" in any case. Any other string throws.
            if (mMode.equalsIgnoreCase("RO")) {
                return EntityAccess.OPEN_READ_ONLY;
            } else if (mMode.equalsIgnoreCase("RW")) {
                return EntityAccess.OPEN_READ_WRITE;
            }

            throw new IllegalArgumentException("Invalid entity access mode.");
        }

        public void setMode(EntityAccess value) {
            switch (value) {
            case OPEN_READ_ONLY:
                mMode = "RO";

                break;

            case OPEN_READ_WRITE:
                mMode = "RW";

                break;

            default:
                throw new IllegalArgumentException("Invalid entity access mode.");
            }
        }

        public String getValueName() {
            return mValueName;
        }

        public void setValueName(String value) {
            mValueName = value;
        }

        public String getValueId() {
            return mValueId;
        }

        public void setValueId(String value) {
            mValueId = value;
        }

        public AuditTrailMessage getAuditTrailMessage() {
            return mAuditTrailMsg;
        }

        public void setAuditTrailMessage(AuditTrailMessage value) {
            mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
        }

        public EntityId getEntityId() {
            return mEntityId;
        }

        /**
         * Stores a new EntityId built from the argument and resets the handle to 0. Null only
         * clears the id.
         */
        public void setEntityId(EntityId value) {
            if (null != value) {
                mEntityId = new EntityId(value);
                mEntityHandle = 0;
            } else {
                mEntityId = null;
            }
        }
    }

    /**
     * Represents a binary object open response message.
     */
    class BinaryObjectOpen2Rsp implements IConvertible {
        public int mVersion;
        public int mId;
        public long mHandle;
        public long mSize;

        public void marshal(HierarchicalStreamWriter writer,
                MarshallingContext context) {
            throw new UnsupportedOperationException(
                    "Serialization is not supported.");
        }

        /**
         * Same layout as BinaryObjectOpenRsp: the handle is unsigned and the size "si" is signed.
         */
        public void unmarshal(HierarchicalStreamReader reader,
                UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
            mSize = LongConverter.toLongValue(reader.getAttribute("si"));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public long getHandle() {
            return mHandle;
        }

        public long getSize() {
            return mSize;
        }
    }
}
