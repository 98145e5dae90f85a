package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.Convert;
import com.renlador.util.XmlConvert;

    /**
     * XML forms of directory entities and their icons. Read classes only unmarshal and Write
     * classes only marshal; the other direction throws.
     */
    interface G1XmlTraffic {

        static interface IConvertible {
            void marshal(HierarchicalStreamWriter writer, MarshallingContext context);
            void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
        }

        static class UintConverter implements SingleValueConverter {
            public static String toString(int value) {
                return XmlConvert.toString(value, true);
            }

            public static int toIntValue(String source) {
                try {
                    return XmlConvert.toUInt(source);
                } catch (NumberFormatException ex) {
                    throw new ConversionException("unsigned int value cannot be parsed.", ex);
                }
            }

            @Override
            public boolean canConvert(Class type) {
                // Accepts both the primitive type and its boxed form.
                return type.equals(int.class) || type.equals(Integer.class);
            }

            @Override
            public String toString(Object obj) {
                String ui = null;
                // A null object is returned as null instead of being formatted.
                if (null != obj) {
                    ui = toString(((Integer) obj).intValue());
                }
                return ui;
            }

            @Override
            public Object fromString(String str) {
                Integer i = null;
                // A null or empty string gives null, not a parse error. Text that is present but
                // cannot be parsed throws ConversionException.
                if (null != str && 0 < str.length()) {
                    i = toIntValue(str);
                }
                return i;
            }
        }

        static class UlongConverter implements SingleValueConverter {
            public static String toString(long value) {
                return XmlConvert.toString(value, true);
            }

            public static long toLongValue(String source) {
                try {
                    return XmlConvert.toULong(source);
                } catch (NumberFormatException ex) {
                    throw new ConversionException("ulong value cannot be parsed.", ex);
                }
            }

            @Override
            public boolean canConvert(Class type) {
                // Accepts both the primitive type and its boxed form.
                return type.equals(long.class) || type.equals(Long.class);
            }

            @Override
            public String toString(Object obj) {
                String ul = null;
                // A null object is returned as null instead of being formatted.
                if (null != obj) {
                    ul = toString(((Long) obj).longValue());
                }
                return ul;
            }

            @Override
            public Object fromString(String str) {
                Long l = null;
                // A null or empty string gives null, not a parse error. Text that is present but
                // cannot be parsed throws ConversionException.
                if (null != str && 0 < str.length()) {
                    l = toLongValue(str);
                }
                return l;
            }
        }

        /**
         * Flag constants are single bits and can be combined, for example ENABLED | EDITABLE_EMAIL
         * = 33.
         */
        static class ReadDirectoryEntity implements IConvertible {
            // Enabled.
            static final long FLAGS_ENABLED = 1;
            // Deleted.
            static final long FLAGS_DELETED = 2;
            // Editable first name.
            static final long FLAGS_EDITABLE_FIRST_NAME = 4;
            // Editable last name.
            static final long FLAGS_EDITABLE_LAST_NAME = 8;
            // Editable description.
            static final long FLAGS_EDITABLE_DESCRIPTION = 16;
            // Editable E-mail.
            static final long FLAGS_EDITABLE_EMAIL = 32;
            // Editable icon.
            static final long FLAGS_EDITABLE_ICON = 64;

            public String mType = "";
            public String mSubject = "";
            public String mFirstName = "";
            public String mLastName = "";
            public String mEmail = "";
            public String mDescription = "";
            public int mSecurityClass = 0;
            /**
             * New entities count as enabled until a flags attribute says otherwise.
             */
            public long mFlags = FLAGS_ENABLED;
            public ReadDirectoryEntityIcon mIcon = null;

            public ReadDirectoryEntity() {
            }

            public ReadDirectoryEntity(ReadDirectoryEntity copy) {
                mType = copy.mType;
                mSubject = copy.mSubject;
                mFirstName = copy.mFirstName;
                mLastName = copy.mLastName;
                mEmail = copy.mEmail;
                mDescription = copy.mDescription;
                mSecurityClass = copy.mSecurityClass;
                mFlags = copy.mFlags;
                // The icon is copied into a new object. The strings are shared, which is harmless
                // because they are immutable.
                mIcon = (null == copy.mIcon) ? null : new ReadDirectoryEntityIcon(copy.mIcon);
            }

            public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
                throw new UnsupportedOperationException("Serialization is not supported.");
            }

            public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                // An absent attribute gives null here, so these fields can end up null even though
                // they start as empty strings.
                mType = reader.getAttribute("dt");
                mSubject = reader.getAttribute("dn");
                mFirstName = reader.getAttribute("df");
                mLastName = reader.getAttribute("dl");
                mEmail = reader.getAttribute("em");
                mDescription = reader.getAttribute("dd");
                mSecurityClass = UintConverter.toIntValue(reader.getAttribute("sc"));
                String flags = reader.getAttribute("fl");
                // When "fl" is absent, mFlags keeps its default of FLAGS_ENABLED instead of being
                // cleared.
                if (null != flags) {
                    mFlags = UlongConverter.toLongValue(flags);
                }
                // Every moveDown must be matched by a moveUp, even for children that are not read,
                // or the reader loses its place for the next sibling. Only "ic" children are
                // converted, and a later "ic" replaces an earlier one.
                while(reader.hasMoreChildren()) {
                    reader.moveDown();
                    String nodeName = reader.getNodeName();
                    if (nodeName.equals("ic")) {
                        mIcon = (ReadDirectoryEntityIcon)context.convertAnother(this, ReadDirectoryEntityIcon.class);
                    }
                    reader.moveUp();
                }
            }

            public DirectoryEntityType getType() {
                // Matches "U" or "G" in either case. Any other value throws.
                if (mType.equalsIgnoreCase("U")) {
                    return DirectoryEntityType.USER;
                } else if (mType.equalsIgnoreCase("G")) {
                    return DirectoryEntityType.GROUP;
                } else {
                    throw new IllegalArgumentException("Invalid directory entity type.");
                }
            }

            public String getSubject() {
                return mSubject;
            }

            public String getFirstName() {
                return mFirstName;
            }

            public String getLastName() {
                return mLastName;
            }

            public String getEmail() {
                return mEmail;
            }

            public String getDescription() {
                return mDescription;
            }

            public int getSecurityClass() {
                return mSecurityClass;
            }

            public long getFlags() {
                return mFlags;
            }

            /**
             * Returns null when there is no icon or its data is null. Otherwise it returns a new
             * Icon on each call.
             */
            public Icon getIcon() {
                return ((null != mIcon) && (null != mIcon.getData())) ? new Icon(mIcon) : null;
            }
        }

        static class WriteDirectoryEntity implements IConvertible {
            public String mSubject = "";
            public String mFirstName = null;
            public String mLastName = null;
            public String mEmail = null;
            public String mDescription = null;
            public WriteDirectoryEntityIcon mIcon = null;

            public WriteDirectoryEntity() {
            }

            /**
             * Only the subject is set. Every other field stays null, so only "dn" is written
             * unless a setter is called.
             */
            public WriteDirectoryEntity(String subject) {
                mSubject = subject;
                mFirstName = null;
                mLastName = null;
                mEmail = null;
                mDescription = null;
                mIcon = null;
            }

            public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
                writer.addAttribute("dn", mSubject);
                // Null fields are left out of the XML entirely. The subject is always written.
                if (null != mFirstName) {
                    writer.addAttribute("df", mFirstName);
                }
                if (null != mLastName) {
                    writer.addAttribute("dl", mLastName);
                }
                if (null != mEmail) {
                    writer.addAttribute("em", mEmail);
                }
                if (null != mDescription) {
                    writer.addAttribute("dd", mDescription);
                }
                if (null != mIcon) {
                    writer.startNode("ic");
                    context.convertAnother(mIcon);
                    writer.endNode();
                }
            }

            public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                throw new UnsupportedOperationException("Deserialization is not supported.");
            }

            public String getSubject() {
                return mSubject;
            }

            public String getFirstName() {
                return mFirstName;
            }

            /**
             * A null argument is stored as "", so the attribute is then written empty. Only a
             * field never set stays null and is left out of the XML.
             */
            public void setFirstName(String value) {
                mFirstName = (null == value) ? "" : value;
            }

            public String getLastName() {
                return mLastName;
            }

            public void setLastName(String value) {
                mLastName = (null == value) ? "" : value;
            }

            public String getEmail() {
                return mEmail;
            }

            public void setEmail(String value) {
                mEmail = (null == value) ? "" : value;
            }

            public String getDescription() {
                return mDescription;
            }

            public void setDescription(String value) {
                mDescription = (null == value) ? "" : value;
            }

            /**
             * Returns null when there is no icon or the icon has no data. Otherwise it returns a
             * new Icon on each call.
             */
            public Icon getIcon() {
                return ((null != mIcon) && (null != mIcon.getData())) ? new Icon(mIcon) : null;
            }

            /**
             * Null or empty data still creates an icon, but with a null value. That icon is
             * written as an empty "ic" element, and getIcon then returns null.
             */
            public void setIconData(byte[] data) {
                String value = (null != data) && (0 != data.length) ? Convert.bytesToBase64(data) : null;
                mIcon = new WriteDirectoryEntityIcon(value);
            }
        }

        static class ReadDirectoryEntityIcon implements IConvertible {
            public String mContentType = null;
            public String mValue = "";

            public ReadDirectoryEntityIcon() {
            }

            /**
             * Only the value is carried over, so the content type stays null.
             */
            public ReadDirectoryEntityIcon(WriteDirectoryEntityIcon data) {
                mValue = data.mValue;
            }

            public ReadDirectoryEntityIcon(ReadDirectoryEntityIcon copy) {
                mContentType = copy.mContentType;
                mValue = copy.mValue;
            }

            public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
                throw new UnsupportedOperationException("Serialization is not supported.");
            }

            public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                mContentType = reader.getAttribute("mi");
                mValue = reader.getValue();
            }

            public String getContentType() {
                return mContentType;
            }

            public byte[] getData() {
                return Convert.base64ToBytes(mValue);
            }
        }

        static class WriteDirectoryEntityIcon implements IConvertible {
            public String mValue = null;

            public WriteDirectoryEntityIcon() {
            }

            public WriteDirectoryEntityIcon(String value) {
                mValue = value;
            }

            public WriteDirectoryEntityIcon(ReadDirectoryEntityIcon data) {
                mValue = data.mValue;
            }

            public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
                // A null value is written as empty element text.
                writer.setValue((null == mValue) ? "" : mValue);
            }

            public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
                throw new UnsupportedOperationException("Deserialization is not supported.");
            }

            public byte[] getData() {
                return (null == mValue) ? null : Convert.base64ToBytes(mValue);
            }
        }
    
    }
