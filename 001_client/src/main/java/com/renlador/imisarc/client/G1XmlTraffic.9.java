package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.XmlConvert;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Contains simple service read XML traffic.
 */
interface G1XmlTraffic
{
    /**
     * Represents the unsigned int value converter.
     */
    static class UintConverter implements SingleValueConverter
    {
        public static String toString(int value)
        {
            return XmlConvert.toString(value, true);
        }

        public static int toIntValue(String text)
        {
            try
            {
                return XmlConvert.toUInt(text);
            }
            catch(NumberFormatException e)
            {
                // Wraps the NumberFormatException as the cause, so callers of the converter only
                // need to handle ConversionException.
                throw new ConversionException("unsigned int value cannot be parsed.", e);
            }
        }

        public boolean canConvert(Class type)
        {
            // Accepts both the primitive and the boxed type, because toString(Object) receives
            // primitives boxed and casts them to Integer.
            return (type.equals(int.class)) || (type.equals(Integer.class));
        }

        public String toString(Object obj)
        {
            String result = null;

            if(null != obj)
            {
                result = toString(((Integer)obj).intValue());
            }

            return result;
        }

        public Object fromString(String text)
        {
            Integer result = null;

            // Null or empty text maps to null instead of throwing, so an absent value stays
            // absent.
            if((null != text) && (0 < text.length()))
            {
            	result = toIntValue(text);
            }

            return result;
        }
    }

    /**
     * Provides unsigned long value converter.
     */
    static class UlongConverter implements SingleValueConverter
    {
        public static String toString(long value)
        {
            return XmlConvert.toString(value, true);
        }

        public static long toLongValue(String text)
        {
            try
            {
                return XmlConvert.toULong(text);
            }
            catch(NumberFormatException e)
            {
                throw new ConversionException("ulong value cannot be parsed.", e);
            }
        }

        public boolean canConvert(Class type)
        {
            return (type.equals(long.class)) || (type.equals(Long.class));
        }

        public String toString(Object obj)
        {
            String result = null;

            if(null != obj)
            {
                result = toString(((Long)obj).longValue());
            }

            return result;
        }

        public Object fromString(String text)
        {
            Long result = null;

            // As in UintConverter, null or empty text gives null rather than a parse error.
            if((null != text) && (0 < text.length()))
            {
                result = toLongValue(text);
            }

            return result;
        }
    }

    /**
     * Represents object that can be serialized/deserialized.
     */
    static interface IConvertible
    {
        public abstract void marshal(HierarchicalStreamWriter writer, MarshallingContext context);

        public abstract void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
    }

    /**
     * Represents the entity read request which contains property modifiers.
     */
    static class EntityReadReq implements IConvertible
    {
        static final int SYSTEM_PROPERTY_SCOPE_NONE = 0;
        static final int SYSTEM_PROPERTY_SCOPE_BASICS = 1;
        static final int SYSTEM_PROPERTY_SCOPE_EVIDENCE = 2;
        static final int SYSTEM_PROPERTY_SCOPE_REFERENCES = 4;
        static final int SYSTEM_PROPERTY_SCOPE_DRAFT = 8;
        /**
         * Each scope is a distinct bit, so a set can be OR-ed into one int, and ALL is 1 | 2 | 4 |
         * 8 = 15. A new scope needs the next power of two plus matching branches in both the
         * getter and the setter.
         */
        static final int SYSTEM_PROPERTY_SCOPE_ALL = SYSTEM_PROPERTY_SCOPE_BASICS |
                SYSTEM_PROPERTY_SCOPE_EVIDENCE | SYSTEM_PROPERTY_SCOPE_REFERENCES |
                SYSTEM_PROPERTY_SCOPE_DRAFT;

        static final int ACL_SCOPE_NONE = 0;
        static final int ACL_SCOPE_ENTITY = 1;
        static final int ACL_SCOPE_PROPERTY = 2;
        static final int ACL_SCOPE_EFFECTIVE_RIGHTS = 4;
        /**
         * ALL is 1 | 2 | 4 = 7, and the same power-of-two rule applies as for the system property
         * flags.
         */
        static final int ACL_SCOPE_ALL = ACL_SCOPE_ENTITY | ACL_SCOPE_PROPERTY |
                ACL_SCOPE_EFFECTIVE_RIGHTS;

        public EntityReadReq(long handle, String impersonateUser,
                             Set<Entity.SystemPropertyScope> systemPropertyScope,
                             Entity.PropertyScope propertyScope, List<String> propertyNames,
                             Set<Entity.ACLScope> aclScope)
        {
            // This form sends version 1 with no id formats, while the other constructors send
            // version 2. mId is always 0 and has no setter.
            mVersion = 1;
            mId = 0;

            mHandle = handle;
            mImpersonateUser = impersonateUser;

            mSystemPropertyScope = SYSTEM_PROPERTY_SCOPE_NONE;
            mPropertyScope = "N";
            mProperties = new PropertyStub[0];
            mACLScope = null;

            // Version 1 leaves both id formats null, so marshal omits "ie" and "vie". getIdType
            // and getIdEncoding then fall back to ID256 and BASE16.
            mEntityIdFormat = null;
            mFileValueIdFormat = null;

            setSystemPropertyScope(systemPropertyScope);
            setPropertyScope(propertyScope);
            setACLScope(aclScope);
            setPropertyNames(propertyNames);
        }

        public EntityReadReq(long handle, String impersonateUser,
                             Set<Entity.SystemPropertyScope> systemPropertyScope,
                             Entity.PropertyScope propertyScope, List<String> propertyNames,
                             Set<Entity.ACLScope> aclScope, FileValueIdType fileValueIdType,
                             FileValueIdEncoding fileValueIdEncoding)
        {
            mVersion = 2;
            mId = 0;

            mHandle = handle;
            mImpersonateUser = impersonateUser;

            mSystemPropertyScope = SYSTEM_PROPERTY_SCOPE_NONE;
            mPropertyScope = "N";
            mProperties = new PropertyStub[0];
            mACLScope = null;

            mEntityIdFormat = null;
            // The format must be seeded before setFileValueIdType and setFileValueIdEncoding run,
            // because both splice into the existing string through charAt(0) and substring(1).
            // "L16" means ID256 in base 16 until each setter replaces its own half.
            mFileValueIdFormat = "L16";

            setSystemPropertyScope(systemPropertyScope);
            setPropertyScope(propertyScope);
            setACLScope(aclScope);
            setPropertyNames(propertyNames);
            setFileValueIdType(fileValueIdType);
            setFileValueIdEncoding(fileValueIdEncoding);
        }

        public EntityReadReq(long handle, String impersonateUser,
                             Set<Entity.SystemPropertyScope> systemPropertyScope,
                             Entity.PropertyScope propertyScope, List<String> propertyNames,
                             Set<Entity.ACLScope> aclScope, EntityIdType idType,
                             EntityIdEncoding idEncoding, FileValueIdType fileValueIdType,
                             FileValueIdEncoding fileValueIdEncoding)
        {
            mVersion = 2;
            mId = 0;

            mHandle = handle;
            mImpersonateUser = impersonateUser;

            mSystemPropertyScope = SYSTEM_PROPERTY_SCOPE_NONE;
            mPropertyScope = "N";
            mProperties = new PropertyStub[0];
            mACLScope = null;

            // The entity id format needs the same seeding. setIdType keeps the encoding digits and
            // setIdEncoding keeps the type letter, so both need a non-null string to start from.
            mEntityIdFormat = "L16";
            mFileValueIdFormat = "L16";

            setSystemPropertyScope(systemPropertyScope);
            setPropertyScope(propertyScope);
            setACLScope(aclScope);
            setPropertyNames(propertyNames);
            setIdType(idType);
            setIdEncoding(idEncoding);
            setFileValueIdType(fileValueIdType);
            setFileValueIdEncoding(fileValueIdEncoding);
        }

        /**
         * All attributes are added before the first "pr" child is started, because an attribute
         * belongs to the element that is open when it is added. Keep the property loop last.
         */
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            /* version attribute */
            
            writer.addAttribute("v", UintConverter.toString(mVersion));

            /* id attribute */

            writer.addAttribute("id", UintConverter.toString(mId));

            /* handle attribute */

            writer.addAttribute("h", UlongConverter.toString(mHandle));

            /* optional user attribute */

            if(null != mImpersonateUser)
            {
                writer.addAttribute("im", mImpersonateUser);
            }

            /* system property scope attribute */

            writer.addAttribute("ep", UintConverter.toString(mSystemPropertyScope));

            /* property scope attribute */

            writer.addAttribute("ps", mPropertyScope);

            /* optional ACL scope attribute */

            if(null != mACLScope)
            {
                // setACLScope always stores a value, at least ACL_SCOPE_NONE, so after
                // construction "as" is written even when the ACL scope set was null or empty.
                writer.addAttribute("as", UintConverter.toString(mACLScope.intValue()));
            }

            /* optional entity identifier format attribute */

            if(null != mEntityIdFormat)
            {
                writer.addAttribute("ie", mEntityIdFormat);
            }

            /* optional file value identifier format attribute */

            if(null != mFileValueIdFormat)
            {
                writer.addAttribute("vie", mFileValueIdFormat);
            }

            /* traversal of property names */

            for(PropertyStub property: mProperties)
            {
                writer.startNode("pr");
                context.convertAnother(property);
                writer.endNode();
            }
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            // Requests are only ever written; EntityReadRsp is the counterpart that is only read.
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }

        public int getVersion()
        {
            return mVersion;
        }

        public int getId()
        {
            return mId;
        }

        public long getHandle()
        {
            return mHandle;
        }

        public void setHandle(long value)
        {
            mHandle = value;
        }

        public String getImpersonateUser()
        {
            return mImpersonateUser;
        }

        public void setImpersonateUser(String value)
        {
            mImpersonateUser = value;
        }

        /**
         * This is the inverse of setSystemPropertyScope: each bit maps back to one constant, so 15
         * yields all four scopes. Bits above 8 are ignored.
         */
        public Set<Entity.SystemPropertyScope> getSystemPropertyScope()
        {
            Set<Entity.SystemPropertyScope> result = EnumSet.<Entity.SystemPropertyScope>noneOf(Entity.SystemPropertyScope.class);

            if(SYSTEM_PROPERTY_SCOPE_BASICS == (SYSTEM_PROPERTY_SCOPE_BASICS & mSystemPropertyScope))
            {
                result.add(Entity.SystemPropertyScope.BASICS);
            }

            if(SYSTEM_PROPERTY_SCOPE_EVIDENCE == (SYSTEM_PROPERTY_SCOPE_EVIDENCE & mSystemPropertyScope))
            {
                result.add(Entity.SystemPropertyScope.EVIDENCE);
            }
            if(SYSTEM_PROPERTY_SCOPE_REFERENCES == (SYSTEM_PROPERTY_SCOPE_REFERENCES & mSystemPropertyScope))
            {
                result.add(Entity.SystemPropertyScope.REFERENCES);
            }

            if(SYSTEM_PROPERTY_SCOPE_DRAFT == (SYSTEM_PROPERTY_SCOPE_DRAFT & mSystemPropertyScope))
            {
                result.add(Entity.SystemPropertyScope.DRAFT);
            }

            return result;
        }

        /**
         * Resets to SYSTEM_PROPERTY_SCOPE_NONE first, so calls replace rather than accumulate, and
         * null or empty leaves 0. Example: {BASICS, REFERENCES} gives 1 | 4 = 5, sent as "ep".
         */
        public void setSystemPropertyScope(Set<Entity.SystemPropertyScope> value)
        {
            mSystemPropertyScope = SYSTEM_PROPERTY_SCOPE_NONE;

            if((null != value) && (0 < value.size()))
            {
                if(value.contains(Entity.SystemPropertyScope.BASICS))
                {
                    mSystemPropertyScope |= SYSTEM_PROPERTY_SCOPE_BASICS;
                }

                if(value.contains(Entity.SystemPropertyScope.EVIDENCE))
                {
                    mSystemPropertyScope |= SYSTEM_PROPERTY_SCOPE_EVIDENCE;
                }

                if(value.contains(Entity.SystemPropertyScope.REFERENCES))
                {
                    mSystemPropertyScope |= SYSTEM_PROPERTY_SCOPE_REFERENCES;
                }

                if(value.contains(Entity.SystemPropertyScope.DRAFT))
                {
                    mSystemPropertyScope |= SYSTEM_PROPERTY_SCOPE_DRAFT;
                }
            }
        }

        /**
         * Matches case-insensitively, and any unrecognised code falls back to NONE rather than
         * failing.
         */
        public Entity.PropertyScope getPropertyScope()
        {            
            if(mPropertyScope.equalsIgnoreCase("A"))
            {
                return Entity.PropertyScope.ALL;
            }
            else if(mPropertyScope.equalsIgnoreCase("P"))
            {
                return Entity.PropertyScope.PUBLIC;
            }
            else if(mPropertyScope.equalsIgnoreCase("S"))
            {
                return Entity.PropertyScope.SPECIFIED;
            }

            return Entity.PropertyScope.NONE;
        }

        /**
         * Maps the enum onto the one-letter code sent as "ps". A null value throws
         * NullPointerException from the switch, including when it comes through a constructor.
         */
        public void setPropertyScope(Entity.PropertyScope value)
        {
            switch(value)
            {
                case ALL:

                    mPropertyScope = "A";
                    break;

                case PUBLIC:

                    mPropertyScope = "P";
                    break;

                case SPECIFIED:

                    mPropertyScope = "S";
                    break;

                case NONE:

                    mPropertyScope = "N";
                    break;

                default:

                    throw new IllegalArgumentException("Invalid entity property scope.");
            }
        }

        /**
         * Returns a new list on each call, so changes to it do not reach the request.
         */
        public List<String> getPropertyNames()
        {
            if((null == mProperties) || (0 == mProperties.length))
            {
                return new ArrayList<String>();
            }

            List<String> result = new ArrayList<String>(mProperties.length);

            for(PropertyStub property: mProperties)
            {
                result.add(property.getName());
            }

            return result;
        }

        /**
         * Null or empty stores an empty array, never null, so marshal writes no "pr" nodes. Name
         * order is kept, and each stub carries only the name, with null as its second argument.
         */
        public void setPropertyNames(List<String> value)
        {
            if((null == value) || (0 == value.size()))
            {
                mProperties = new PropertyStub[0];
            }
            else
            {
                mProperties = new PropertyStub[value.size()];

                for(int i = 0; i < value.size(); i++)
                {
                    mProperties[i] = new PropertyStub(value.get(i), null);
                }
            }
        }

        /**
         * Unboxes mACLScope, so the field must be non-null, which setACLScope ensures. Each flag
         * is tested on its own bit, so 7 yields all three scopes.
         */
        public Set<Entity.ACLScope> getACLScope()
        {
            Set<Entity.ACLScope> result = EnumSet.<Entity.ACLScope>noneOf(Entity.ACLScope.class);

            if(ACL_SCOPE_ENTITY == (ACL_SCOPE_ENTITY & mACLScope))
            {
                result.add(Entity.ACLScope.ENTITY);
            }

            if(ACL_SCOPE_PROPERTY == (ACL_SCOPE_PROPERTY & mACLScope))
            {
                result.add(Entity.ACLScope.PROPERTY);
            }

            if(ACL_SCOPE_EFFECTIVE_RIGHTS == (ACL_SCOPE_EFFECTIVE_RIGHTS & mACLScope))
            {
                result.add(Entity.ACLScope.EFFECTIVE_RIGHTS);
            }

            return result;
        }

        /**
         * Resets to ACL_SCOPE_NONE first, so each call replaces the previous flags instead of
         * adding to them, and null or empty leaves 0. Example: {ENTITY, EFFECTIVE_RIGHTS} gives 1
         * | 4 = 5.
         */
        public void setACLScope(Set<Entity.ACLScope> value)
        {
            mACLScope = ACL_SCOPE_NONE;

            if((null != value) && (0 < value.size()))
            {
                if(value.contains(Entity.ACLScope.ENTITY))
                {
                    mACLScope |= ACL_SCOPE_ENTITY;
                }

                if(value.contains(Entity.ACLScope.PROPERTY))
                {
                    mACLScope |= ACL_SCOPE_PROPERTY;
                }

                if(value.contains(Entity.ACLScope.EFFECTIVE_RIGHTS))
                {
                    mACLScope |= ACL_SCOPE_EFFECTIVE_RIGHTS;
                }
            }
        }

        /**
         * The format is a type letter followed by encoding digits: 'L' is ID256 and 'S' is ID192.
         * A null format yields the ID256 default, and any other letter throws.
         */
        public EntityIdType getIdType()
        {
            if(null != mEntityIdFormat)
            {
                switch (mEntityIdFormat.charAt(0))
                {
                    case 'L':

                        return EntityIdType.ID256;

                    case 'S':

                        return EntityIdType.ID192;
                }

                throw new IllegalArgumentException("Invalid entity identifier type.");
            }

            return EntityIdType.ID256;
        }

        /**
         * Precondition: mEntityIdFormat is non-null. Only the type letter is replaced, e.g. ID192
         * on "L64" gives "S64". A null value throws NullPointerException from the switch.
         */
        public void setIdType(EntityIdType value)
        {
            switch (value)
            {
                case ID192:

                    mEntityIdFormat = new StringBuilder().append('S').
                            append(mEntityIdFormat.substring(1)).toString();

                    break;

                case ID256:

                    mEntityIdFormat = new StringBuilder().append('L').
                            append(mEntityIdFormat.substring(1)).toString();

                    break;

                default:

                    throw new IllegalArgumentException("Invalid entity identifier type.");
            }
        }

        /**
         * Reads everything after the first character, so "L64" and "S64" both give BASE64. Only
         * "16", "64" and "85" are accepted.
         */
        public EntityIdEncoding getIdEncoding()
        {
            if(null != mEntityIdFormat)
            {
                String encoding = mEntityIdFormat.substring(1);
                
                if(encoding.equals("16"))
                {
                    return EntityIdEncoding.BASE16;
                }
                else if(encoding.equals("64"))
                {
                    return EntityIdEncoding.BASE64;
                }
                else if(encoding.equals("85"))
                {
                    return EntityIdEncoding.BASE85;
                }

                throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }

            return EntityIdEncoding.BASE16;
        }

        /**
         * Precondition: mEntityIdFormat is non-null. Only the digits after the type letter are
         * replaced, e.g. BASE85 on "S16" gives "S85".
         */
        public void setIdEncoding(EntityIdEncoding value)
        {
            switch (value)
            {
                case BASE16:

                    mEntityIdFormat = new StringBuilder().append(mEntityIdFormat.charAt(0)).
                            append("16").toString();

                    break;

                case BASE64:

                    mEntityIdFormat = new StringBuilder().append(mEntityIdFormat.charAt(0)).
                            append("64").toString();

                    break;

                case BASE85:

                    mEntityIdFormat = new StringBuilder().append(mEntityIdFormat.charAt(0)).
                            append("85").toString();

                    break;

                default:

                    throw new IllegalArgumentException("Invalid entity identifier encoding.");
            }
        }

        /**
         * Unlike getIdType, this has no null default, so it needs the format seeded by a version-2
         * constructor.
         */
        public FileValueIdType getFileValueIdType()
        {
            switch(mFileValueIdFormat.charAt(0))
            {
                case 'L':

                    return FileValueIdType.ID256;

                case 'S':

                    return FileValueIdType.ID192;
            }

            throw new IllegalArgumentException("Invalid file value identifier type.");
        }

        public void setFileValueIdType(FileValueIdType value)
        {
            switch(value)
            {
                case ID192:

                    mFileValueIdFormat = new StringBuilder().append('S').
                            append(mFileValueIdFormat.substring(1)).toString();

                    break;

                case ID256:

                    mFileValueIdFormat = new StringBuilder().append('L').
                            append(mFileValueIdFormat.substring(1)).toString();

                    break;

                default:

                    throw new IllegalArgumentException("Invalid file value identifier type.");
            }
        }

        /**
         * Has the same precondition as getFileValueIdType, and the suffix must be exactly "16",
         * "64" or "85".
         */
        public FileValueIdEncoding getFileValueIdEncoding()
        {
            String encoding = mFileValueIdFormat.substring(1);
                
            if(encoding.equals("16"))
            {
                return FileValueIdEncoding.BASE16;
            }
            else if(encoding.equals("64"))
            {
                return FileValueIdEncoding.BASE64;
            }
            else if(encoding.equals("85"))
            {
                return FileValueIdEncoding.BASE85;
            }

            throw new IllegalArgumentException("Invalid file value identifier encoding.");
        }

        public void setFileValueIdEncoding(FileValueIdEncoding value)
        {
            switch(value)
            {
                case BASE16:

                    mFileValueIdFormat = new StringBuilder().append(mFileValueIdFormat.
                            charAt(0)).append("16").toString();

                    break;

                case BASE64:

                    mFileValueIdFormat = new StringBuilder().append(mFileValueIdFormat.
                            charAt(0)).append("64").toString();

                    break;

                case BASE85:

                    mFileValueIdFormat = new StringBuilder().append(mFileValueIdFormat.
                            charAt(0)).append("85").toString();

                    break;

                default:

                    throw new IllegalArgumentException("Invalid file value identifier encoding.");
            }
        }

        public int mVersion;
        public int mId;

        public long mHandle;
        public String mImpersonateUser;

        public int mSystemPropertyScope;
        public String mPropertyScope;
        public Integer mACLScope;

        public String mEntityIdFormat;
        public String mFileValueIdFormat;

        public PropertyStub[] mProperties;
    }

    /**
     * Represents the entity read response which contains the collections of properties and
     * access control list entries.
     */
    static class EntityReadRsp implements IConvertible
    {
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            // Responses are only ever read, so writing one is rejected outright.
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            // "v" and "id" go straight to toIntValue, without the null or empty check that
            // fromString applies.
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            mId = UintConverter.toIntValue(reader.getAttribute("id"));

            ArrayList<ReadSystemProperty> systemProperties = new ArrayList<ReadSystemProperty>();
            ArrayList<ReadProperty> properties = new ArrayList<ReadProperty>();
            ArrayList<ReadACLEntry> aclEntries = new ArrayList<ReadACLEntry>();

            // Children may arrive in any order and are grouped by name, and unknown names are
            // skipped. moveUp runs for every child, known or not, so the reader stays positioned
            // for the next sibling.
            while(reader.hasMoreChildren())
            {
                reader.moveDown();

                String nodeName = reader.getNodeName();

                if(nodeName.equals("ep"))
                {
                    systemProperties.add((ReadSystemProperty)context.
                            convertAnother(this, ReadSystemProperty.class));
                }
                else if(nodeName.equals("pr"))
                {
                    properties.add((ReadProperty)context.
                            convertAnother(this, ReadProperty.class));
                }
                else if(nodeName.equals("ae"))
                {
                    aclEntries.add((ReadACLEntry)context.
                            convertAnother(this, ReadACLEntry.class));
                }

                reader.moveUp();
            }

            mSystemProperties = systemProperties.toArray(
                    new ReadSystemProperty[systemProperties.size()]);

            mProperties = properties.toArray(new ReadProperty[properties.size()]);
            mACLEntries = aclEntries.toArray(new ReadACLEntry[aclEntries.size()]);
        }

        public int getVersion()
        {
            return mVersion;
        }

        public int getId()
        {
            return mId;
        }

        public List<ReadSystemProperty> getSystemProperties()
        {
            if((null == mSystemProperties) || (0 == mSystemProperties.length))
            {
                return new ArrayList<ReadSystemProperty>();
            }

            List<ReadSystemProperty> result =
                    new ArrayList<ReadSystemProperty>(mSystemProperties.length);

            for(ReadSystemProperty property: mSystemProperties)
            {
                // Builds new ReadSystemProperty instances from the stored ones, whereas
                // getProperties hands out the stored instances themselves.
                result.add(new ReadSystemProperty(property));
            }

            return result;
        }

        public List<ReadProperty> getProperties()
        {
            if((null == mProperties) || (0 == mProperties.length))
            {
                return new ArrayList<ReadProperty>();
            }

            List<ReadProperty> result = new ArrayList<ReadProperty>(mProperties.length);

            for(ReadProperty property: mProperties)
            {
                // Unlike the other two getters, these are the stored instances, so changes to them
                // reach this response.
                result.add(property);
            }

            return result;
        }

        public List<ReadACLEntry> getACLEntries()
        {
            if((null == mACLEntries) || (0 == mACLEntries.length))
            {
                return new ArrayList<ReadACLEntry>();
            }

            List<ReadACLEntry> result = new ArrayList<ReadACLEntry>(mACLEntries.length);

            for(ReadACLEntry aclEntry: mACLEntries)
            {
                // As in getSystemProperties, each entry is rebuilt from the stored one rather than
                // returned directly.
                result.add(new ReadACLEntry(aclEntry));
            }

            return result;
        }

        public int mVersion;
        public int mId;

        public ReadSystemProperty[] mSystemProperties;
        public ReadProperty[] mProperties;
        public ReadACLEntry[] mACLEntries;
    }
}
