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

interface G1XmlTraffic {

    /**
     * Messages that write or read their own XML form through the XStream reader and writer, using
     * short attribute and element names.
     */
    static interface IConvertible {

        void marshal(HierarchicalStreamWriter writer, MarshallingContext context);

        void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
    };

    static class UintConverter
    implements SingleValueConverter {

        public static String toString(int value) {
            return XmlConvert.toString(value, true);
        }

        public static int toIntValue(String string) {
            try {
                return XmlConvert.toUInt(string);
            }
            catch (NumberFormatException e) {
                // Rewrapped so callers see the converter's own exception type, with the original
                // cause kept.
                throw new ConversionException("unsigned int value cannot be parsed.", e);
            }
        }

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            // Accepts both the primitive and the boxed form so fields of either type use this
            // converter.
            return type.equals(int.class) || type.equals(Integer.class);
        }

        @Override
        @SuppressWarnings("boxing")
        public String toString(Object value) {
            // Null passes through as null so an absent value stays absent.
            String string = null;
            if (null != value) {
                string = toString(((Integer)value).intValue());
            }
            return string;
        }

        @Override
        public Object fromString(String string) {
            Integer value = null;
            // Empty text maps to null rather than an error. Only non-empty text is parsed, and a
            // parse failure becomes ConversionException.
            if (null != string
              && 0 < string.length()) {
                value = toIntValue(string);
            }
            return value;
        }

    }

    static class UlongConverter
    implements SingleValueConverter {

        public static String toString(long value) {
            return XmlConvert.toString(value, true);
        }

        public static long toLongValue(String string) {
            try {
                return XmlConvert.toULong(string);
            }
            catch (NumberFormatException e) {
                throw new ConversionException("ulong value cannot be parsed.", e);
            }
        }

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            return type.equals(long.class) || type.equals(Long.class);
        }

        @Override
        @SuppressWarnings("boxing")
        public String toString(Object value) {
            String string = null;
            if (null != value) {
                string = toString(((Long)value).longValue());
            }
            return string;
        }

        @Override
        public Object fromString(String string) {
            Long value = null;
            // Empty text maps to null rather than an error. Only non-empty text is parsed, and a
            // parse failure becomes ConversionException.
            if (null != string
              && 0 < string.length()) {
                value = toLongValue(string);
            }
            return value;
        }

    }

    static class CalendarConverter
    implements SingleValueConverter {

        public static String toString(Calendar calendar) {
            String string = null;
            if (null != calendar) {
                string = XmlConvert.toString(calendar);
            }
            return string;
        }

        public static Calendar toCalendar(String string) {
            Calendar date = null;
            try {
                // Null or empty input means no value and returns null.
                if (null != string
                  && 0 < string.length()) {
                    date = XmlConvert.toCalendar(string);
                }
            }
            catch (Throwable e) {
                throw new ConversionException("Date and time value cannot be parsed.", e);
            }
            return date;
        }

        @Override
        @SuppressWarnings("rawtypes")
        public boolean canConvert(Class type) {
            return type.equals(Calendar.class);
        }

        @Override
        public String toString(Object value) {
            return toString((Calendar)value);
        }

        @Override
        public Object fromString(String string) {
            return toCalendar(string);
        }

    }

    /**
     * Write-only request: marshal builds the XML and unmarshal always throws. The no-argument
     * constructor leaves the type as "C" and the format as "L16".
     */
    static class EntityCreateReq implements IConvertible {

        public EntityCreateReq() {
            mAuditTrailMsg = null;
            mParentId = new EntityId();
        }

        public EntityCreateReq(
          EntityType type,
          String template,
          EntityIdKind parentIdKind,
          String parentId,
          EntityIdType parentIdType,
          EntityIdEncoding parentIdEncoding,
          AuditTrailMessage auditTrailMsg) {
            mTemplateId = template;
            mParentId = new EntityId(parentIdKind, parentId);
            mAuditTrailMsg = null;
            // The setters below edit mParentEntityIdFormat in place, so they rely on its field
            // initializer "L16" having run first. Type and encoding can be set in either order
            // because each keeps the other's part.
            setType(type);
            setParentIdType(parentIdType);
            setParentIdEncoding(parentIdEncoding);
            setAuditTrailMessage(auditTrailMsg);
        }

        @Override
        public void marshal(
          HierarchicalStreamWriter writer,
          MarshallingContext context) {
            // All attributes are added before any child node is started, since attributes belong
            // to the current element and cannot follow its children. The "id" attribute holds mId
            // and is separate from the "id" child element that holds the parent identifier.
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));
            if (null != mEntityType) {
                writer.addAttribute("et", mEntityType);
            }
            writer.addAttribute("te", mTemplateId);
            if (null != mParentEntityIdFormat) {
                writer.addAttribute("ie", mParentEntityIdFormat);
            }
            // The audit message element is written only when present and always precedes the "id"
            // element.
            if (null != mAuditTrailMsg) {
                writer.startNode("am");
                context.convertAnother(mAuditTrailMsg);
                writer.endNode();
            }
            writer.startNode("id");
            context.convertAnother(mParentId);
            writer.endNode();
        }

        @Override
        public void unmarshal(
          HierarchicalStreamReader reader,
          UnmarshallingContext context) {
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
            // Stores a new AuditTrailMessage built from value instead of the caller's reference.
            // Null clears it, and marshal then omits the "am" element.
            mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
        }

        public EntityType getType() {
            // A null type means the "et" attribute is omitted on marshal. The comparison ignores
            // case, so "c" also reads as CLASS; any other text throws.
            if (null == mEntityType) {
                return null;
            }
            else if (mEntityType.equalsIgnoreCase("C")) {
                return EntityType.CLASS;
            }
            else if (mEntityType.equalsIgnoreCase("F")) {
                return EntityType.FOLDER;
            }
            else if (mEntityType.equalsIgnoreCase("D")) {
                return EntityType.DOCUMENT;
            }
            else {
                throw new IllegalArgumentException("Invalid entity type.");
            }
        }

        public void setType(EntityType value) {
            // Null clears the type so marshal leaves out "et". Each enum value maps to a single
            // letter that getType reads back.
            if (null == value) {
                mEntityType = null;
            }
            else {
                switch (value) {
                  case CLASS:
                      mEntityType = "C";
                      break;
                  case FOLDER:
                      mEntityType = "F";
                      break;
                  case DOCUMENT:
                      mEntityType = "D";
                      break;
                  default:
                      throw new IllegalArgumentException("Invalid entity type.");
                }
            }
        }

        public String getTemplateId() {
            return mTemplateId;
        }

        public void setTemplateId(String value) {
            mTemplateId = value;
        }

        public EntityId getParentId() {
            return mParentId;
        }

        public EntityIdType getParentIdType() {
            // Reads only the first character, so the format must be non-empty; the encoding part
            // after it is ignored here.
            switch(mParentEntityIdFormat.charAt(0)) {
              case 'L':
                  return EntityIdType.ID256;
              case 'S':
                  return EntityIdType.ID192;
              default:
                  throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        /**
         * Replaces only the leading type letter and keeps the encoding suffix, e.g. "L16" with
         * ID192 becomes "S16". The value must not be null, since a switch on a null enum throws
         * NullPointerException.
         */
        public void setParentIdType(EntityIdType value) {
            switch (value) {
              case ID192:
                  mParentEntityIdFormat =
                    'S' + mParentEntityIdFormat.substring(1);
                  break;
              case ID256:
                  mParentEntityIdFormat =
                    'L' + mParentEntityIdFormat.substring(1);
                  break;
              default:
                  throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        public EntityIdEncoding getParentIdEncoding() {
            String encoding = mParentEntityIdFormat.substring(1);
            if (encoding.equals("16")) {
                return EntityIdEncoding.BASE16;
            }
            else if (encoding.equals("64")) {
                return EntityIdEncoding.BASE64;
            }
            else if (encoding.equals("85")) {
                return EntityIdEncoding.BASE85;
            }
            else {
                throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }
        }

        /**
         * Replaces everything after the type letter and keeps that letter, e.g. "S16" with BASE64
         * becomes "S64". Null throws NullPointerException from the switch.
         */
        public void setParentIdEncoding(EntityIdEncoding value) {
            switch(value) {
              case BASE16:
                  mParentEntityIdFormat =
                    mParentEntityIdFormat.charAt(0) + "16";
                  break;
              case BASE64:
                  mParentEntityIdFormat =
                    mParentEntityIdFormat.charAt(0) + "64";
                  break;
              case BASE85:
                  mParentEntityIdFormat =
                    mParentEntityIdFormat.charAt(0) + "85";
                  break;
              default:
                  throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }
        }

        // instance variables
        public int mVersion = 1;
        public int mId = 0;
        public String mEntityType = "C";
        public String mTemplateId;
        // first character is the identifier type, the rest its encoding
        public String mParentEntityIdFormat = "L16";
        public AuditTrailMessage mAuditTrailMsg;
        public EntityId mParentId;
    }

    /**
     * Read-only response: unmarshal fills the fields and marshal always throws.
     */
    static class EntityCreateRsp implements IConvertible {

        @Override
        @SuppressWarnings("unused")
        public void marshal(
          HierarchicalStreamWriter writer,
          MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        @Override
        public void unmarshal(
          HierarchicalStreamReader reader,
          UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
            mEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));

            // Every child is entered and left again so the reader stays at this element's level.
            // Only "id" is kept, and if several appear the last one wins.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if (nodeName.equals("id")) {
                    mParentEntityId =
                      (EntityId)context.convertAnother(this, EntityId.class);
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

        public long getHandle() {
            return mHandle;
        }

        public long getEffectiveRights() {
            return mEffectiveRights;
        }

        public EntityId getParentEntityId() {
            return mParentEntityId;
        }

        // instance variables
        public int mVersion;
        public int mId;
        public long mHandle;
        public long mEffectiveRights;
        public EntityId mParentEntityId;
    }

    /**
     * Write-only request: unmarshal always throws. The mode, idType and idEnc arguments must be
     * non-null because their setters switch on them.
     */
    static class EntityOpenReq implements IConvertible {

        public EntityOpenReq(
          EntityAccess mode,
          EntityIdKind idKind,
          String id,
          EntityIdType idType,
          EntityIdEncoding idEnc,
          Integer sequence,
          String template,
          AuditTrailMessage auditTrailMsg) {
            mEntityId = new EntityId(idKind, id);
            mAuditTrailMsg = null;
            mSequence = sequence;
            mTemplate = template;
            setMode(mode);
            setIdType(idType);
            setIdEncoding(idEnc);
            setAuditTrailMessage(auditTrailMsg);
        }

        @Override
        public void marshal(
          HierarchicalStreamWriter writer,
          MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));
            // The mode is always written. setMode(null) throws NullPointerException from its
            // switch, so a constructed request always has a mode.
            writer.addAttribute("mo", mMode);
            if (null != mSequence) {
                // Formatted the same way as UintConverter.toString, and written only when a
                // sequence was given.
                writer.addAttribute("se", XmlConvert.toString(mSequence.intValue(), true));
            }
            if (null != mEntityIdFormat) {
                writer.addAttribute("ie", mEntityIdFormat);
            }
            if (null != mTemplate) {
                writer.addAttribute("te", mTemplate);
            }
            if (null != mAuditTrailMsg) {
                writer.startNode("am");
                context.convertAnother(mAuditTrailMsg);
                writer.endNode();
            }
            writer.startNode("id");
            context.convertAnother(mEntityId);
            writer.endNode();
        }

        @Override
        public void unmarshal(
          HierarchicalStreamReader reader,
          UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public Integer getSequence() {
            return mSequence;
        }

        public AuditTrailMessage getAuditTrailMessage() {
            return mAuditTrailMsg;
        }

        public void setAuditTrailMessage(AuditTrailMessage value) {
            mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
        }

        public EntityAccess getMode() {
            EntityAccess value;
            // Case is ignored, so "ro" reads as read-only; any other text throws.
            if (mMode.equalsIgnoreCase("RO")) {
                value = EntityAccess.OPEN_READ_ONLY;
            }
            else if (mMode.equalsIgnoreCase("RW")) {
                value = EntityAccess.OPEN_READ_WRITE;
            }
            else {
                throw new IllegalArgumentException("Invalid entity access mode.");
            }

            return value;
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

        public EntityIdType getIdType() {
            switch(mEntityIdFormat.charAt(0)) {
              case 'L':
                  return EntityIdType.ID256;
              case 'S':
                  return EntityIdType.ID192;
              default:
                  throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        public void setIdType(EntityIdType value) {
            switch(value) {
              case ID192:
                  mEntityIdFormat =
                    'S' + mEntityIdFormat.substring(1);
                  break;
              case ID256:
                  mEntityIdFormat =
                    'L' + mEntityIdFormat.substring(1);
                  break;
              default:
                  throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        public EntityIdEncoding getIdEncoding() {
            String encoding = mEntityIdFormat.substring(1);
            if (encoding.equals("16")) {
                return EntityIdEncoding.BASE16;
            }
            else if (encoding.equals("64")) {
                return EntityIdEncoding.BASE64;
            }
            else if (encoding.equals("85")) {
                return EntityIdEncoding.BASE85;
            }
            else {
                throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }
        }

        public void setIdEncoding(EntityIdEncoding value) {
            switch(value) {
              case BASE16:
                  mEntityIdFormat =
                    mEntityIdFormat.charAt(0) + "16";
                  break;
              case BASE64:
                  mEntityIdFormat =
                    mEntityIdFormat.charAt(0) + "64";
                  break;
              case BASE85:
                  mEntityIdFormat =
                    mEntityIdFormat.charAt(0) + "85";
                  break;
              default:
                  throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }
        }

        public EntityId getEntityId() {
            return mEntityId;
        }

        public String getTemplate() {
            return mTemplate;
        }

        // instance variables
        public int mVersion = 1;
        public int mId = 0;
        public String mMode = "RO";
        // first character is the identifier type, the rest its encoding
        public String mEntityIdFormat = "L16";
        public Integer mSequence;
        public String mTemplate;
        public AuditTrailMessage mAuditTrailMsg;
        public EntityId mEntityId;
    }

    static class EntityOpenRsp implements IConvertible {

        /**
         * Single-bit masks for getFlags() that combine by OR, e.g. a flags value of 5 has
         * FLAGS_REVIEWED and FLAGS_IS_DRAFT set and FLAGS_HAS_AIP clear.
         */
        static final long FLAGS_REVIEWED = 0x00000001;
        static final long FLAGS_HAS_AIP = 0x00000002;
        static final long FLAGS_IS_DRAFT = 0x00000004;

        /**
         * Read-only response: marshal always throws, and unmarshal fills every field from the
         * attributes and child elements.
         */
        @SuppressWarnings("unused")
        public void marshal(
          HierarchicalStreamWriter writer,
          MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        @SuppressWarnings("boxing")
        @Override
        public void unmarshal(
          HierarchicalStreamReader reader,
          UnmarshallingContext context) {
            // Attributes are read while the reader is still on this element; after moveDown they
            // would come from the child instead.
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
            mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
            mEntityType = reader.getAttribute("et");
            mTemplateId = reader.getAttribute("te");
            // A missing or empty timestamp attribute yields a null Calendar rather than an
            // exception.
            mCreated = CalendarConverter.toCalendar(reader.getAttribute("cr"));
            mModified = CalendarConverter.toCalendar(reader.getAttribute("up"));
            mAccessed = CalendarConverter.toCalendar(reader.getAttribute("ac"));
            mEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));
            mFlags = UlongConverter.toLongValue(reader.getAttribute("fl"));
            mSubEntityCount = UlongConverter.toLongValue(reader.getAttribute("cc"));
            String sequence = reader.getAttribute("se");
            // The sequence is optional: a missing "se" attribute leaves mSequence null rather than
            // zero.
            mSequence = (null != sequence) ? Integer.valueOf(UintConverter.toIntValue(sequence)) : null;

            ArrayList<EntityId> entityIds = new ArrayList<>();
            ArrayList<String> subEntityTemplateIds = new ArrayList<>();
            // Children other than "id" and "te" are skipped; each "te" element contributes its
            // text content.
            while (reader.hasMoreChildren()) {
                reader.moveDown();
                String nodeName = reader.getNodeName();
                if (nodeName.equals("id")) {
                    entityIds.add
                      ((EntityId)context.convertAnother(this, EntityId.class));
                }
                else if (nodeName.equals("te")) {
                    subEntityTemplateIds.add(reader.getValue());
                }
                reader.moveUp();
            }

            // Identifiers stay in document order: getEntityId reads index 0 as this entity and
            // getParentEntityId reads index 1 as its parent.
            mEntityIds = entityIds.toArray
              (new EntityId[entityIds.size()]);
            mSubEntityTemplateIds = subEntityTemplateIds.toArray
              (new String[subEntityTemplateIds.size()]);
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

        public EntityType getType() {
            EntityType type;
            // Unlike the request's getType, a missing "et" attribute is not mapped to null:
            // calling equalsIgnoreCase on a null field throws NullPointerException.
            if (mEntityType.equalsIgnoreCase("C")) {
                type = EntityType.CLASS;
            }
            else if (mEntityType.equalsIgnoreCase("F")) {
                type = EntityType.FOLDER;
            }
            else if (mEntityType.equalsIgnoreCase("D")) {
                type = EntityType.DOCUMENT;
            }
            else {
                throw new IllegalArgumentException("Invalid entity type.");
            }

            return type;
        }

        public String getTemplateId() {
            return mTemplateId;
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

        public long getSubEntityCount() {
            return mSubEntityCount;
        }

        public Integer getSequence() {
            return mSequence;
        }

        /**
         * A response without identifiers yields a fresh empty EntityId instead of null. Calling
         * this before unmarshal fails, because mEntityIds is still null.
         */
        public EntityId getEntityId() {
            return (1 > mEntityIds.length) ? new EntityId() : mEntityIds[0];
        }

        public EntityId getParentEntityId() {
            // Null when the response carried fewer than two "id" elements.
            return (2 > mEntityIds.length) ? null : mEntityIds[1];
        }

        public List<String> getSubEntityTemplateIds() {
            // The non-empty result is a fixed-size view backed by mSubEntityTemplateIds, so set
            // writes through to the array and add or remove throws. The empty result is a new
            // modifiable list.
            return (null == mSubEntityTemplateIds || 0 == mSubEntityTemplateIds.length)
              ? new ArrayList<String>() : Arrays.asList(mSubEntityTemplateIds);
        }

        // instance variables
        public int mVersion;
        public int mId;
        public long mHandle;
        public EntityId mEntityIds[];
        public String mEntityType;
        public String mTemplateId;
        public String mSubEntityTemplateIds[];
        public Calendar mCreated;
        public Calendar mModified;
        public Calendar mAccessed;
        public long mEffectiveRights;
        public long mFlags;
        public long mSubEntityCount;
        public Integer mSequence;
    }

    /**
     * Write-only request: unmarshal always throws, and the description and sequence are emitted
     * only when non-null.
     */
    static class EntityRemoveReq implements IConvertible {

        public EntityRemoveReq() {
            mAuditTrailMsg = null;
            mEntityId = new EntityId();
            mSequence = null;
            mDescription = null;
        }

        public EntityRemoveReq(
          EntityIdKind idKind,
          String id,
          String description,
          Integer sequence,
          AuditTrailMessage auditTrailMsg) {
            mDescription = description;
            mAuditTrailMsg = null;
            mEntityId = new EntityId(idKind, id);
            mSequence = sequence;
            setAuditTrailMessage(auditTrailMsg);
        }

        @Override
        public void marshal(
          HierarchicalStreamWriter writer,
          MarshallingContext context) {
            writer.addAttribute("v", UintConverter.toString(mVersion));
            writer.addAttribute("id", UintConverter.toString(mId));
            if (null != mDescription) {
                writer.addAttribute("de", mDescription);
            }
            if (null != mSequence) {
                writer.addAttribute("se", XmlConvert.toString(mSequence.intValue(), true));
            }
            if (null != mAuditTrailMsg) {
                writer.startNode("am");
                context.convertAnother(mAuditTrailMsg);
                writer.endNode();
            }
            writer.startNode("id");
            context.convertAnother(mEntityId);
            writer.endNode();
        }

        @Override
        public void unmarshal(
          HierarchicalStreamReader reader,
          UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public String getDescription() {
            return mDescription;
        }

        public Integer getSequence() {
            return mSequence;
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

        // instance variables
        public int mVersion = 1;
        public int mId = 0;
        public String mDescription;
        public Integer mSequence;
        public AuditTrailMessage mAuditTrailMsg;
        public EntityId mEntityId;
    }

    /**
     * Only the version and id attributes are read; anything else in the response is ignored.
     */
    static class EntityRemoveRsp implements IConvertible {

        @SuppressWarnings("unused")
        public void marshal(
          HierarchicalStreamWriter writer,
          MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        @Override
        public void unmarshal(
          HierarchicalStreamReader reader,
          UnmarshallingContext context) {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        // instance variables
        public int mVersion;
        public int mId;
    }


}
