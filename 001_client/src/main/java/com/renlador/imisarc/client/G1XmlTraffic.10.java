package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Wire types exchanged with the entity service. Each request only marshals and each response only
 * unmarshals; the opposite direction always throws UnsupportedOperationException.
 */
interface G1XmlTraffic {
    /* ******************************************
     * Base interface & Converters
     * ******************************************/

    interface IConvertible {
        void marshal(HierarchicalStreamWriter writer, MarshallingContext context);
        void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
    }

    /**
     * Handles both int and Integer. A null object maps to a null string, and a null or empty
     * string maps to a null Integer instead of being parsed.
     */
    static class UintConverter implements SingleValueConverter {
        public static String toString(int value) {
            return XmlConvert.toString(value, true);
        }

        public static int toIntValue(String value) {
            // A malformed value surfaces as ConversionException, so parse failures reach callers
            // as the same type the XStream converters use.
            try {
                return XmlConvert.toUInt(value);
            }
            catch (NumberFormatException e) {
                throw new ConversionException("unsigned int value cannot be parsed.", e);
            }
        }

        public boolean canConvert(Class type) {
            return type.equals(int.class) || type.equals(java.lang.Integer.class);
        }

        /**
         * The object must be an Integer. Any other non-null type throws ClassCastException.
         */
        public String toString(Object obj) {
            String result = null;

            if (null != obj) {
                result = toString(((Integer)obj).intValue());
            }

            return result;
        }

        public Object fromString(String str) {
            Integer i = null;

            // An empty attribute value means "absent" here. It returns null, while passing it
            // straight to toIntValue would try to parse it.
            if (null != str) {
                if (0 < str.length()) {
                    i = toIntValue(str);
                }
            }

            return i;
        }
    }

    /**
     * Same contract as UintConverter, but for long and Long values.
     */
    static class UlongConverter implements SingleValueConverter {
        public static String toString(long value) {
            return XmlConvert.toString(value, true);
        }

        public static long toLongValue(String value) {
            try {
                return XmlConvert.toULong(value);
            }
            catch (NumberFormatException e) {
                throw new ConversionException("ulong value cannot be parsed.", e);
            }
        }

        public boolean canConvert(Class type) {
            return type.equals(long.class) || type.equals(java.lang.Long.class);
        }

        public String toString(Object obj) {
            String result = null;

            if (null != obj) {
                result = toString(((Long)obj).longValue());
            }

            return result;
        }

        public Object fromString(String str) {
            Long l = null;

            if (null != str) {
                if (0 < str.length()) {
                    l = toLongValue(str);
                }
            }

            return l;
        }
    }

    /**
     * Null or empty text gives a null Calendar, and a null Calendar gives null text. No default
     * date is ever substituted.
     */
    static class CalendarConverter implements SingleValueConverter {
        public static String toString(Calendar value) {
            if (null != value) {
                return XmlConvert.toString(value);
            }
            return null;
        }

        public static Calendar toCalendar(String value) {
            Calendar result = null;

            // Any Throwable from parsing is wrapped, not only NumberFormatException. Callers
            // therefore see a single ConversionException type for every bad date.
            try {
                if (null != value) {
                    if (0 < value.length()) {
                        result = XmlConvert.toCalendar(value);
                    }
                }

                return result;
            }
            catch (Throwable e) {
                throw new ConversionException("Date and time value cannot be parsed.", e);
            }
        }

        public boolean canConvert(Class type) {
            return type.equals(java.util.Calendar.class);
        }

        public String toString(Object obj) {
            return toString((Calendar)obj);
        }

        public Object fromString(String str) {
            return toCalendar(str);
        }
    }

    /* ****************************************
     * Entity service request and response types
     * ****************************************/

    static class EntityWriteReq implements IConvertible {
        /**
         * Arrays are either null or non-empty. The setters store an empty list as null, so marshal
         * writes no child elements for it.
         */
        public int mVersion;
        public int mId;
        public long mHandle;
        public WriteSystemProperty[] mSystemProperties;
        public WriteProperty[] mProperties;
        public WriteACLEntry[] mACLEntries;

        public EntityWriteReq() {
            mVersion = 1;
            mId = 0;

            mHandle = 0;

            mSystemProperties = null;
            mProperties = null;
            mACLEntries = null;
        }

        public EntityWriteReq(int version, long handle) {
            this(version, handle, null, null, null);
        }

        /**
         * Fields are cleared before the setters run. Each setter then either copies the list or
         * leaves the field null.
         */
        public EntityWriteReq(int version, long handle, List<WriteSystemProperty> sysprops, List<WriteProperty> props, List<WriteACLEntry> aclentries) {
            mVersion = version;
            mId = 0;

            mHandle = handle;

            mSystemProperties = null;
            mProperties = null;
            mACLEntries = null;

            setSystemProperties(sysprops);
            setProperties(props);
            setACLEntries(aclentries);
        }

        /**
         * Attributes must be added before any child node is started. Children are written as all
         * "ep", then all "pr", then all "ae", each in array order.
         */
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));

            writer.addAttribute("h", UlongConverter.toString(mHandle));

            if (null != mSystemProperties) {
                for (WriteSystemProperty sysprop : mSystemProperties) {
                    writer.startNode("ep");

                    context.convertAnother(sysprop);

                    writer.endNode();
                }
            }

            if (null != mProperties) {
                for (WriteProperty prop : mProperties) {
                    writer.startNode("pr");

                    context.convertAnother(prop);

                    writer.endNode();
                }
            }

            if (null != mACLEntries) {
                for (WriteACLEntry aclentry: mACLEntries) {
                    writer.startNode("ae");

                    context.convertAnother(aclentry);

                    writer.endNode();
                }
            }
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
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

        public void setHandle(long value) {
            mHandle = value;
        }

        /**
         * Returns copies made with the copy constructor, so editing them does not change this
         * request. An empty set returns null here, while the other two getters return an empty
         * list.
         */
        public List<WriteSystemProperty> getSystemProperties() {
            if ((null != mSystemProperties) && (0 != mSystemProperties.length)) {
                List<G1XmlTraffic.WriteSystemProperty> syspropList = new ArrayList<G1XmlTraffic.WriteSystemProperty>(mSystemProperties.length);
                for (WriteSystemProperty sysprop: mSystemProperties) {
                    syspropList.add(new WriteSystemProperty(sysprop));
                }
                return syspropList;
            } else {
                return null;
            }
        }

        /**
         * Each element is copied when stored, so later changes to the caller's objects are not
         * sent.
         */
        public void setSystemProperties(List<WriteSystemProperty> value) {
            if ((null != value) && (0 != value.size())) {
                mSystemProperties = new WriteSystemProperty[value.size()];
                for (int i = 0; i < value.size(); ++i) {
                    mSystemProperties[i] = new WriteSystemProperty(value.get(i));
                }
            } else {
                mSystemProperties = null;
            }
        }

        public List<WriteProperty> getProperties() {
            if ((null != mProperties) && (0 != mProperties.length)) {
                List<G1XmlTraffic.WriteProperty> propList = new ArrayList<G1XmlTraffic.WriteProperty>(mProperties.length);
                for (WriteProperty prop: mProperties) {
                    propList.add(new WriteProperty(prop));
                }
                return propList;
            } else {
                return new ArrayList<G1XmlTraffic.WriteProperty>();
            }
        }

        public void setProperties(List<WriteProperty> value) {
            if ((null != value) && (0 != value.size())) {
                mProperties = new WriteProperty[value.size()];
                for (int i = 0; i < value.size(); ++i) {
                    mProperties[i] = new WriteProperty(value.get(i));
                }
            } else {
                mProperties = null;
            }
        }

        public List<WriteACLEntry> getACLEntries() {
            if ((null != mACLEntries) && (0 != mACLEntries.length)) {
                List<G1XmlTraffic.WriteACLEntry> aclList = new ArrayList<G1XmlTraffic.WriteACLEntry>(mACLEntries.length);
                for (WriteACLEntry aclentry: mACLEntries) {
                    aclList.add(new WriteACLEntry(aclentry));
                }
                return aclList;
            } else {
                return new ArrayList<G1XmlTraffic.WriteACLEntry>();
            }
        }

        public void setACLEntries(List<WriteACLEntry> value) {
            if ((null != value) && (0 != value.size())) {
                mACLEntries = new WriteACLEntry[value.size()];
                for (int i = 0; i < value.size(); ++i) {
                    mACLEntries[i] = new WriteACLEntry(value.get(i));
                }
            } else {
                mACLEntries = null;
            }
        }
    }

    static class EntityWriteRsp implements IConvertible {
        public int mVersion;
        public int mId;

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * mEntityIdFormat is a type letter followed by an encoding suffix. For example, "L16" is ID256
     * in BASE16.
     */
    static class EntityCommitReq implements IConvertible {
        public int mVersion;
        public int mId;
        public long mHandle;
        public String mEntityIdFormat;
        public AuditTrailMessage mAuditTrailMsg;

        public EntityCommitReq() {
            mVersion = 1;
            mId = 0;

            mHandle = 0;
            // Gives the same format as EntityIdType.ID256 with EntityIdEncoding.BASE16, which the
            // one-argument constructor also requests.
            mEntityIdFormat = "L16";
            mAuditTrailMsg = null;
        }

        public EntityCommitReq(long handle) {
            this(handle, EntityIdType.ID256, EntityIdEncoding.BASE16, null);
        }

        public EntityCommitReq(long handle, EntityIdType idType, EntityIdEncoding idEncoding, AuditTrailMessage am) {
            mVersion = 1;
            mId = 0;

            mHandle = handle;
            // Must be a valid two-part format before setIdType and setIdEncoding run, because each
            // keeps the half of the existing value it does not replace.
            mEntityIdFormat = "L16";
            mAuditTrailMsg = null;

            // Order does not matter between these two calls. ID192 then BASE64 turns "L16" into
            // "S16" and then "S64".
            setIdType(idType);
            setIdEncoding(idEncoding);
            setAuditTrailMessage(am);
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));

            writer.addAttribute("h", UlongConverter.toString(mHandle));
            // "ie" is written only when the format is non-null. The audit trail child is added
            // only when a message is set.
            if (null != mEntityIdFormat) {
                writer.addAttribute("ie", mEntityIdFormat);
            }

            if (null != mAuditTrailMsg) {
                writer.startNode("am");

                context.convertAnother(mAuditTrailMsg);

                writer.endNode();
            }
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public AuditTrailMessage getAuditTrailMessage() {
            return mAuditTrailMsg;
        }

        public void setAuditTrailMessage(AuditTrailMessage value) {
            mAuditTrailMsg = (null == value) ? null : (new AuditTrailMessage(value));
        }

        public long getHandle() {
            return mHandle;
        }

        public void setHandle(long value) {
            mHandle = value;
        }

        /**
         * Reads only the first character: 'S' means ID192 and 'L' means ID256. Any other letter
         * throws.
         */
        public EntityIdType getIdType() {
            switch (mEntityIdFormat.charAt(0)) {
                case 'S':
                    return EntityIdType.ID192;
                case 'L':
                    return EntityIdType.ID256;
                default:
                    throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        /**
         * Replaces only the leading letter and keeps the encoding suffix. A null value throws
         * NullPointerException from the switch.
         */
        public void setIdType(EntityIdType value) {
            switch (value) {
                case ID192:
                    mEntityIdFormat = "S" + mEntityIdFormat.substring(1);
                    break;
                case ID256:
                    mEntityIdFormat = "L" + mEntityIdFormat.substring(1);
                    break;
                default:
                    throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        /**
         * Everything after the first character must be exactly "16", "64" or "85". Anything else
         * throws IllegalArgumentException.
         */
        public EntityIdEncoding getIdEncoding() {
            String encoding = mEntityIdFormat.substring(1);

            if (encoding.equals("16")) {
                return EntityIdEncoding.BASE16;
            } else if (encoding.equals("64")) {
                return EntityIdEncoding.BASE64;
            } else if (encoding.equals("85")) {
                return EntityIdEncoding.BASE85;
            }

            throw new IllegalArgumentException("Invalid entity identifier encoding.");
        }

        /**
         * Keeps the type letter and replaces the suffix. For example, "S16" with BASE85 becomes
         * "S85".
         */
        public void setIdEncoding(EntityIdEncoding value) {
            switch (value) {
                case BASE16:
                    mEntityIdFormat = mEntityIdFormat.charAt(0) + "16";
                    break;
                case BASE64:
                    mEntityIdFormat = mEntityIdFormat.charAt(0) + "64";
                    break;
                case BASE85:
                    mEntityIdFormat = mEntityIdFormat.charAt(0) + "85";
                    break;
                default:
                    throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }
        }
    }

    static class EntityCommitRsp implements IConvertible {
        /**
         * Bit masks to test against mFlags. For example, mFlags 0x05 means reviewed and draft,
         * without an AIP.
         */
        static final long FLAGS_REVIEWED = 0x01;

        static final long FLAGS_HAS_AIP = 0x02;

        static final long FLAGS_IS_DRAFT = 0x4;

        public int mVersion;
        public int mId;
        public long mHandle;
        public Calendar mCreated;
        public Calendar mModified;
        public Calendar mAccessed;
        public long mEffectiveRights;
        public long mFlags;
        public long mSubEntityCount;
        public Integer mSequence;
        public EntityId mEntityId;
        public Report mReport;
        public String[] mSubEntityTemplateIds;

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        /**
         * Numeric attributes are parsed as unsigned values. Date attributes that are missing or
         * empty leave the matching Calendar null.
         */
        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
            mCreated = CalendarConverter.toCalendar(reader.getAttribute("cr"));
            mModified = CalendarConverter.toCalendar(reader.getAttribute("up"));
            mAccessed = CalendarConverter.toCalendar(reader.getAttribute("ac"));
            mEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));
            mFlags = UlongConverter.toLongValue(reader.getAttribute("fl"));
            mSubEntityCount = UlongConverter.toLongValue(reader.getAttribute("cc"));

            // "se" is optional. When it is absent, mSequence stays null instead of zero.
            String seq = reader.getAttribute("se");
            mSequence = (null != seq) ? Integer.valueOf(UintConverter.toIntValue(seq)) : null;

            ArrayList<String> tplids = new ArrayList<String>();
            // Children may come in any order. Names other than "id", "rp" and "te" are skipped. If
            // "id" or "rp" repeats, the last one wins.
            while(reader.hasMoreChildren()) {
                reader.moveDown();

                String name = reader.getNodeName();
                if (name.equals("id")) {
                    mEntityId = (EntityId)context.convertAnother(this, EntityId.class);
                }
                else if (name.equals("rp")) {
                    mReport = (Report)context.convertAnother(this, Report.class);
                }
                else if (name.equals("te")) {
                    tplids.add((String)context.convertAnother(this, String.class));
                }
                // Must run for every child, including skipped ones, so the reader returns to this
                // element before hasMoreChildren is asked again.
                reader.moveUp();
            }

            // Never null after unmarshal. With no "te" children it is a zero-length array.
            mSubEntityTemplateIds = tplids.toArray(new String[tplids.size()]);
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

        public Calendar created() {
            return mCreated;
        }

        public Calendar modified() {
            return mModified;
        }

        public Calendar accessed() {
            return mAccessed;
        }

        public long getEffectiveRights() {
            return mEffectiveRights;
        }

        public long getFlags() {
            return mFlags;
        }

        public long subEntityCount() {
            return mSubEntityCount;
        }

        public Integer getSequence() {
            return mSequence;
        }

        public EntityId getEntityId() {
            return mEntityId;
        }

        public Report getReport() {
            return mReport;
        }

        public List<String> getSubEntityTemplateIds() {
            if ((null != mSubEntityTemplateIds) && (0 != mSubEntityTemplateIds.length)) {
                // The returned list is a fixed-size view of the array. set() writes through to
                // this response, and add() or remove() throws.
                return Arrays.asList(mSubEntityTemplateIds);
            } else {
                return new ArrayList<String>();
            }
        }
    }

    static class EntityCloseReq implements IConvertible {
        public int mVersion;
        public int mId;
        public long mHandle;

        public EntityCloseReq() {
            mVersion = 1;
            mId = 0;

            mHandle = 0;
        }

        public EntityCloseReq(long handle) {
            mVersion = 1;
            mId = 0;

            mHandle = handle;
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));

            writer.addAttribute("h", UlongConverter.toString(mHandle));
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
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

        public void setHandle(long value) {
            mHandle = value;
        }
    }

    static class EntityCloseRsp implements IConvertible {
        public int mVersion;
        public int mId;

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }
    }

    /**
     * Both identifiers are sent as "id" children. Their order carries meaning: the first is the
     * entity and the second is its new parent.
     */
    static class EntityMoveReq implements IConvertible {
        public int mVersion;
        public int mId;
        public AuditTrailMessage mAuditTrailMsg;
        public EntityId[] mEntityIds;

        public EntityMoveReq(EntityIdKind entityIdKind, String entityId, EntityIdKind newParentIdKind, String newParentId, AuditTrailMessage am) {
            mVersion = 1;
            mId = 0;

            mAuditTrailMsg = null;
            // Index 0 is the entity being moved and index 1 is the new parent. The two getters
            // below rely on these positions.
            mEntityIds = new EntityId[2];

            mEntityIds[0] = new EntityId(entityIdKind, entityId);
            mEntityIds[1] = new EntityId(newParentIdKind, newParentId);

            setAuditTrailMessage(am);
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));

            // The audit trail node, when present, is written before the identifier nodes.
            if (null != mAuditTrailMsg) {
                writer.startNode("am");

                context.convertAnother(mAuditTrailMsg);

                writer.endNode();
            }

            // Writes exactly two "id" nodes in array order, so the entity always comes before the
            // new parent.
            for (EntityId eid: mEntityIds) {
                writer.startNode("id");

                context.convertAnother(eid);

                writer.endNode();
            }
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public AuditTrailMessage getAuditTrailMessage() {
            return mAuditTrailMsg;
        }

        public void setAuditTrailMessage(AuditTrailMessage value) {
            mAuditTrailMsg = (null == value) ? null : (new AuditTrailMessage(value));
        }

        public EntityId getEntityId() {
            return mEntityIds[0];
        }

        public EntityId getParentEntityId() {
            return mEntityIds[1];
        }

    }

    static class EntityMoveRsp implements IConvertible {
        public int mVersion;
        public int mId;

        public Report mReport;

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));

            // Only "rp" is read. Other children are stepped over, and mReport stays null when the
            // response carries no report.
            while(reader.hasMoreChildren()) {
                reader.moveDown();

                String name = reader.getNodeName();
                if (name.equals("rp")) {
                    mReport = (Report)context.convertAnother(this, Report.class);
                }
                reader.moveUp();
            }
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public Report getReport() {
            return mReport;
        }
    }
}
