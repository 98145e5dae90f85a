package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.XStream;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.util.Convert;
import com.renlador.util.XmlConvert;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

interface G1XmlTraffic
{
    class UintConverter implements SingleValueConverter
    {
        public static String toString(int number)
        {
                return XmlConvert.toString(number, true);
        }
        public static int toIntValue(String text)
        {
            // Only NumberFormatException is turned into ConversionException so XStream reports it
            // as a conversion failure; other exceptions from the parser pass through unchanged.
            try
            {
                    return XmlConvert.toUInt(text);
            }
            catch (NumberFormatException e)
            {
                    throw new ConversionException("unsigned int value cannot be parsed.", e);
            }
        }

        @Override
        public boolean canConvert(Class type)
        {
            // Both primitive int fields and boxed Integer fields are handled.
            return type.equals(Integer.TYPE) || type.equals(Integer.class);
        }

        @Override
        public String toString(Object obj)
        {
            String text = null;
            
            if (null != obj)
                text = toString(((Integer)obj).intValue());
            
            return text;
        }

        @Override
        public Object fromString(String text)
        {
            Integer v = null;
            
            // Null or empty text yields null instead of a parse error, so an absent value reads as
            // no value.
            if (null != text && 0 < text.length())
                v = toIntValue(text);
            
            return v;
        }
    }
    
    class CalendarConverter implements SingleValueConverter
    {
        public static String toString(Calendar calendar)
        {
            if (null != calendar)
                return XmlConvert.toString(calendar);
            else
                return null;
        }
        
        public static Calendar toCalendar(String text)
        {
            // Any Throwable from parsing becomes a ConversionException, while null or empty text
            // yields a null Calendar without error.
            try
            {
                    Calendar calendar = null;
                    if (null != text && 0 < text.length())
                        calendar = XmlConvert.toCalendar(text);
                    return calendar;
            }
            catch (Throwable e)
            {
                throw new ConversionException("Date and time value cannot be parsed.", e);
            }
        }

        public boolean canConvert(Class type) {
            // Only the exact declared type Calendar matches; a field declared as a Calendar
            // subclass does not.
            return type.equals(Calendar.class);
        }

        public String toString(Object obj) {
                return toString((Calendar)obj);
        }

        public Object fromString(String text) {
                return toCalendar(text);
        }
        
    }
    
    class ResponseSerializer extends BaseSerializer
    {
        public static class ResponseConverter extends BaseConverter
        {
            public ResponseConverter(XStream xstream) 
            {
                super(Response.class, xstream.getMapper());
            }

            @Override
            public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
                // Responses are only ever read, so writing one is rejected outright.
                throw new UnsupportedOperationException("Serialization is not supported.");
            }

            @Override
            public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
            {
                final Response r = new Response();
                
                // The response version comes from the "v" attribute and is parsed as unsigned; a
                // malformed value surfaces as a ConversionException.
                r.mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
                // Only the first child element is read as the operation, and any further children
                // are ignored. With no child, mOperation stays null and getType returns null.
                if (reader.hasMoreChildren())
                {
                    reader.moveDown();
                    // The child element's name selects the operation type, so every response
                    // element a server can send needs an alias registered in init.
                    r.mOperation = context.convertAnother(r, getAliasType(reader.getNodeName()));
                    reader.moveUp();
                }
                
                return r;
            }
        }
        

        @SuppressWarnings({ "unchecked", "rawtypes" })
        @Override
        public void init()
        {
                // The Calendar converter is registered on the same stream as the response types,
                // so it is the one used for their Calendar values.
                mXStream.registerConverter(new CalendarConverter());

                // Each response element name is paired with an alias and a converter; a new
                // response type needs both lines, or its element cannot be read.
                mXStream.alias("rsp", Response.class);
                mXStream.registerConverter(new ResponseConverter(mXStream));
        
                mXStream.alias("err", Error.class);
                mXStream.registerConverter(new GenericConverter<Error>(Error.class));
        
                mXStream.alias("id", EntityId.class);
                mXStream.registerConverter(new GenericConverter<EntityId>(EntityId.class));
        
                mXStream.alias("cat", EntityCategory.class);
                mXStream.registerConverter(new GenericConverter<EntityCategory>(EntityCategory.class));
        
                mXStream.alias("rp", Report.class);
                mXStream.registerConverter(new GenericConverter<Report>(Report.class));
        
                mXStream.alias("de", ReadDirectoryEntity.class);
                mXStream.registerConverter(new GenericConverter<ReadDirectoryEntity>(ReadDirectoryEntity.class));
        
                mXStream.alias("ic", ReadDirectoryEntityIcon.class);
                mXStream.registerConverter(new GenericConverter<ReadDirectoryEntityIcon>(ReadDirectoryEntityIcon.class));
        
                mXStream.alias("en", EntityInfo.class);
                mXStream.registerConverter(new GenericConverter<EntityInfo>(EntityInfo.class));
        
                mXStream.alias("ae", ReadACLEntry.class);
                mXStream.registerConverter(new GenericConverter<ReadACLEntry>(ReadACLEntry.class));
        
                mXStream.alias("pv", ReadPropertyValue.class);
                mXStream.registerConverter(new GenericConverter<ReadPropertyValue>(ReadPropertyValue.class));
        
                mXStream.alias("pr", ReadProperty.class);
                mXStream.registerConverter(new GenericConverter<ReadProperty>(ReadProperty.class));
        
                mXStream.alias("ep", ReadSystemProperty.class);
                mXStream.registerConverter(new GenericConverter<ReadSystemProperty>(ReadSystemProperty.class));
        
                mXStream.alias("te", TemplateDescriptor.class);
                mXStream.registerConverter(new GenericConverter<TemplateDescriptor>(TemplateDescriptor.class));
        
                mXStream.alias("ar", ArchiveDescriptor.class);
                mXStream.registerConverter(new GenericConverter<ArchiveDescriptor>(ArchiveDescriptor.class));
        
                mXStream.alias("si", SessionInfo.class);
                mXStream.registerConverter(new GenericConverter<SessionInfo>(SessionInfo.class));
        
                mXStream.alias("svc", ServiceInfo.class);
                mXStream.registerConverter(new GenericConverter<ServiceInfo>(ServiceInfo.class));
        
                mXStream.alias("erd", ReadRetentionData.class);
                mXStream.registerConverter(new GenericConverter<ReadRetentionData>(ReadRetentionData.class));
        
                mXStream.alias("cr", EntityCreateRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityCreateRsp>(EntityCreateRsp.class));
        
                mXStream.alias("op", EntityOpenRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityOpenRsp>(EntityOpenRsp.class));
        
                mXStream.alias("rm", EntityRemoveRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityRemoveRsp>(EntityRemoveRsp.class));
        
                mXStream.alias("rd", EntityReadRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityReadRsp>(EntityReadRsp.class));
        
                mXStream.alias("wr", EntityWriteRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityWriteRsp>(EntityWriteRsp.class));
        
                mXStream.alias("co", EntityCommitRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityCommitRsp>(EntityCommitRsp.class));
        
                mXStream.alias("cl", EntityCloseRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityCloseRsp>(EntityCloseRsp.class));
        
                mXStream.alias("mv", EntityMoveRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityMoveRsp>(EntityMoveRsp.class));
        
                mXStream.alias("in", EntityInfoRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityInfoRsp>(EntityInfoRsp.class));
        
                mXStream.alias("sc", EntitySetSecurityClassRsp.class);
                mXStream.registerConverter(new GenericConverter<EntitySetSecurityClassRsp>(EntitySetSecurityClassRsp.class));
        
                mXStream.alias("st", EntitySetStatusRsp.class);
                mXStream.registerConverter(new GenericConverter<EntitySetStatusRsp>(EntitySetStatusRsp.class));
        
                mXStream.alias("bc", BinaryObjectCreateRsp.class);
                mXStream.registerConverter(new GenericConverter<BinaryObjectCreateRsp>(BinaryObjectCreateRsp.class));
        
                mXStream.alias("bc2", BinaryObjectCreate2Rsp.class);
                mXStream.registerConverter(new GenericConverter<BinaryObjectCreate2Rsp>(BinaryObjectCreate2Rsp.class));
        
                mXStream.alias("bo", BinaryObjectOpenRsp.class);
                mXStream.registerConverter(new GenericConverter<BinaryObjectOpenRsp>(BinaryObjectOpenRsp.class));
        
                mXStream.alias("bo2", BinaryObjectOpen2Rsp.class);
                mXStream.registerConverter(new GenericConverter<BinaryObjectOpen2Rsp>(BinaryObjectOpen2Rsp.class));
        
                mXStream.alias("bm", BinaryObjectManageRsp.class);
                mXStream.registerConverter(new GenericConverter<BinaryObjectManageRsp>(BinaryObjectManageRsp.class));
        
                mXStream.alias("bt", BinaryObjectTransferRsp.class);
                mXStream.registerConverter(new GenericConverter<BinaryObjectTransferRsp>(BinaryObjectTransferRsp.class));
        
                mXStream.alias("dr", DirectoryReadRsp.class);
                mXStream.registerConverter(new GenericConverter<DirectoryReadRsp>(DirectoryReadRsp.class));
        
                mXStream.alias("dw", DirectoryWriteRsp.class);
                mXStream.registerConverter(new GenericConverter<DirectoryWriteRsp>(DirectoryWriteRsp.class));
        
                mXStream.alias("ti", TemplateInfoRsp.class);
                mXStream.registerConverter(new GenericConverter<TemplateInfoRsp>(TemplateInfoRsp.class));
        
                mXStream.alias("cc", CollectionCreateRsp.class);
                mXStream.registerConverter(new GenericConverter<CollectionCreateRsp>(CollectionCreateRsp.class));
        
                mXStream.alias("cm", CollectionManageRsp.class);
                mXStream.registerConverter(new GenericConverter<CollectionManageRsp>(CollectionManageRsp.class));
        
                mXStream.alias("ai", ArchiveInfoRsp.class);
                mXStream.registerConverter(new GenericConverter<ArchiveInfoRsp>(ArchiveInfoRsp.class));
        
                mXStream.alias("au", AuthenticateRsp.class);
                mXStream.registerConverter(new GenericConverter<AuthenticateRsp>(AuthenticateRsp.class));
        
                mXStream.alias("ero", EntityRetentionOpenRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityRetentionOpenRsp>(EntityRetentionOpenRsp.class));
        
                mXStream.alias("erc", EntityRetentionCloseRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityRetentionCloseRsp>(EntityRetentionCloseRsp.class));
                
                mXStream.alias("cout", EntityCheckOutRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityCheckOutRsp>(EntityCheckOutRsp.class));
                
                mXStream.alias("cin", EntityCheckInRsp.class);
                mXStream.registerConverter(new GenericConverter<EntityCheckInRsp>(EntityCheckInRsp.class));
                
                mXStream.alias("ot", ObjectTransferRsp.class);
                mXStream.registerConverter(new GenericConverter<ObjectTransferRsp>(ObjectTransferRsp.class));
        }
    }
    
    /**
     * Each type implements just the direction it is used in; the other direction throws
     * UnsupportedOperationException.
     */
    interface IConvertible
    {
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context);
        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);        
    }
    
    class Error implements IConvertible
    {
        public int mVersion;
        public int mId;
        public int mStatus;
        public String mMessage;
        
        public Error()
        {
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }
        
        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
                mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
                mId = UintConverter.toIntValue(reader.getAttribute("id"));
                // The status is parsed as a signed int while "v" and "id" are parsed as unsigned,
                // so negative status codes are accepted.
                mStatus = IntConverter.toIntValue(reader.getAttribute("st"));
                // The message is null when the "msg" attribute is absent.
                mMessage = reader.getAttribute("msg");
        }

        public int getVersion() {
            return mVersion;
        }

        public int getId() {
            return mId;
        }

        public int getStatus() {
            return mStatus;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    class Request
    {
            public int mVersion;
            public Object mOperation;
            
            public Request(int version)
            {
                mVersion = version;
                mOperation = null;
            }
            
            public int getVersion() {
                    return mVersion;
            }

            public Class getType()
            {
                return null == mOperation ? null : mOperation.getClass();
            }

            public <T> T getOperation(Class<T> type)
            {
                if (null == type)
                    throw new NullPointerException("type is a null reference.");
                
                // A null operation returns null for any type, while an operation of another class
                // throws ClassCastException.
                return type.cast(mOperation);
            }
            
            public <T> void setOperation(T operation)
            {
                mOperation = operation;
            }
    }
    
    class AnonymousRequest
    {
            public int mVersion;
            public Object mOperation;
            
            public AnonymousRequest(int version)
            {
                mVersion = version;
                mOperation = null;
            }
            
            public int getVersion() {
                    return mVersion;
            }

            public Class getType()
            {
                return null == mOperation ? null : mOperation.getClass();
            }

            public <T> T getOperation(Class<T> type)
            {
                if (null == type)
                    throw new NullPointerException("type is a null reference.");
                
                return type.cast(mOperation);
            }
            
            public <T> void setOperation(T operation)
            {
                mOperation = operation;
            }
    }

    class Response
    {
            /**
             * The version starts at 1 and is replaced by the "v" attribute when a response is
             * read.
             */
            public int mVersion = 1;
            public Object mOperation = null;
            
            public Response() {}
            
            public int getVersion() {
                    return mVersion;
            }

            public Class getType()
            {
                return null == mOperation ? null : mOperation.getClass();
            }

            public <T> T getOperation(Class<T> type)
            {
                if (null == type)
                    throw new NullPointerException("type is a null reference.");
                
                return type.cast(mOperation);
            }
    }
    
    class EntityId implements IConvertible
    {
        public String mKind;
        public String mDescription;
        public String mValue;
        
        public EntityId()
        {
            // Every new identifier starts with kind "N" (NONE) until a kind is set.
            mKind = "N";
            mDescription = null;
            mValue = null;
        }
        
        public EntityId(EntityIdKind idKind, String id)
        {
            mKind = "N";
            mDescription = null;
            mValue = null;
            setKind(idKind);
            setValue(id);
        }
        
        public EntityId(EntityIdKind idKind, String id, String description)
        {
            mKind = "N";
            mDescription = description;
            mValue = null;
            setKind(idKind);
            setValue(id);
        }
        
        public EntityId(EntityId copy)
        {
            // Passing a null copy throws NullPointerException.
            mKind = copy.mKind;
            mDescription = copy.mDescription;
            mValue = copy.mValue;
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
                writer.addAttribute("it", mKind);
                if (null != mDescription)
                    writer.addAttribute("de", mDescription);
                // The id travels as element text, with the kind in "it" and the optional
                // description in "de".
                writer.setValue(null == mValue ? "" : mValue);
        }
        
        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
                String kind = reader.getAttribute("it");
                
                if (null != kind)
                    mKind = kind;
                
                String description = reader.getAttribute("de");
                
                // A missing "de" attribute keeps the current description instead of clearing it,
                // and a missing "it" keeps the current kind.
                if (null != description)
                    mDescription = description;
                
                String value = reader.getValue();
                
                // marshal writes a null value as empty element text, and this maps empty text back
                // to null, so a null value survives a round trip.
                mValue = 0 == value.length() ? null : value;
        }

        public EntityIdKind getKind() {
            // Letters match case-insensitively, so "i" and "I" both read as INTERNAL; any other
            // letter throws when the kind is asked for, not when it is parsed.
            if (mKind.equalsIgnoreCase("I")) return EntityIdKind.INTERNAL;
            if (mKind.equalsIgnoreCase("E")) return EntityIdKind.EXTERNAL;
            if (mKind.equalsIgnoreCase("C")) return EntityIdKind.CLASSIFICATION_CODE;
            if (mKind.equalsIgnoreCase("N")) return EntityIdKind.NONE;
            
            throw new IllegalArgumentException("Invalid entity identifier kind.");
        }

        public void setKind(EntityIdKind value) {
            // Switching on a null enum throws NullPointerException, so constructors that take a
            // kind also reject null.
            switch (value)
            {
                case INTERNAL:
                    mKind = "I";
                    break;
                case EXTERNAL:
                    mKind = "E";
                    break;
                case  CLASSIFICATION_CODE:
                    mKind = "C";
                    break;
                case NONE:
                    mKind = "N";
                    break;
                default:
                    throw new IllegalArgumentException("Invalid entity identifier kind.");
            }
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public String getDescription() {
            return mDescription;
        }

        public void setDescription(String description) {
            mDescription = description;
        }
    }
    
    class EntityCategory implements IConvertible
    {
        public long mCount;
        public String mValue;
        
        public EntityCategory()
        {
            mCount = 0;
            // An empty category reads as "", unlike EntityId, which turns empty text into null.
            mValue = "";
        }
        
        public EntityCategory(String category, long count)
        {
            mCount = 0;
            mValue = "";
            setCount(count);
            setValue(category);
        }
        
        public EntityCategory(EntityCategory copy)
        {
            mCount = copy.mCount;
            mValue = copy.mValue;
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
                throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) 
        {
            // The count is parsed as a long, so it can exceed the int range.
            mCount = LongConverter.toLongValue(reader.getAttribute("co"));
            mValue = reader.getValue();
        }

        public long getCount() {
            return mCount;
        }

        public void setCount(long value) {
            mCount = value;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }
    }
    
    class Report implements IConvertible
    {
        /**
         * The ordinal of each Kind is the format number carried in the report's "v" attribute, so
         * 0 means UNKNOWN and 1 means BASE64_ENCODED_UTF8_TEXT. Reordering or inserting constants
         * changes how received reports are read.
         */
        enum Kind { UNKNOWN, BASE64_ENCODED_UTF8_TEXT };
        
        public int mVersion;
        public String mValue;
        
        public Report()
        {
            mVersion = Kind.UNKNOWN.ordinal();
            mValue = null;
        }
        
        public Report(Report copy)
        {
            mVersion = copy.mVersion;
            mValue = copy.mValue;
        }
        
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
                throw new UnsupportedOperationException("Serialization is not supported.");
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
            String value = reader.getValue();
            mValue = 0 == value.length() ? null : value;
        }
        
        /**
         * Any number with no matching ordinal, such as 7, falls back to UNKNOWN instead of failing
         * here; getBodyAsText then rejects it.
         */
        public Kind getFormat()
        {
            for (Kind e : Kind.values())
                if (e.ordinal() == mVersion)
                    return e;
            
            return Kind.UNKNOWN;
        }

        public String getBody()
        {
                return mValue;
        }
        
        public String getBodyAsText()
        {
            // A null or empty body returns "" before the format is checked, so even an UNKNOWN
            // report with no body does not throw.
            if (null == mValue || 0 == mValue.length())
                return "";
            
            byte[] body;
            
            switch(getFormat())
            {
                case BASE64_ENCODED_UTF8_TEXT:
                    // With v="1" the body is base64-decoded to bytes and those bytes are read as
                    // UTF-8 text.
                    body = Convert.base64ToBytes(mValue);
                    try
                    {
                        return new String(body, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // UTF-8 is a charset every Java platform must support, so this wrap only
                        // turns the checked exception into an unchecked one.
                        throw new RuntimeException(e);
                    }
                default:
                    throw new IllegalArgumentException("Invalid report format kind.");
            }
        }
    }
    
    class ReadDirectoryEntityIcon implements IConvertible
    {
        public String mContentType;
        public String mValue;
        
        public ReadDirectoryEntityIcon()
        {
            mContentType = null;
            mValue = "";
        }
        
        public ReadDirectoryEntityIcon(WriteDirectoryEntityIcon data)
        {
            // Only the data is taken from the written icon; the content type stays null.
            mContentType = null;
            mValue = data.mValue;
        }
        
        public ReadDirectoryEntityIcon(ReadDirectoryEntityIcon copy)
        {
            mContentType = copy.mContentType;
            mValue = copy.mValue;
        }

        @Override
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
        {
            throw new UnsupportedOperationException("Serialization is not supported.");
        }

        @Override
        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
        {
            mContentType = reader.getAttribute("mi");
            mValue = reader.getValue();
        }
        
        public String getContentType()
        {
            return mContentType;
        }
        
        public byte[] getData()
        {
            // The base64 text is decoded again on every call, and a new array is returned each
            // time.
            return Convert.base64ToBytes(mValue);
        }
    }
    
    class QueryDirectoryEntity implements IConvertible
    {
        public String mSubject;

        public QueryDirectoryEntity()
        {
            mSubject = "";
        }
        
        public QueryDirectoryEntity(String subject)
        {
            mSubject = subject;
        }
        
        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            // The subject is written only as the "dn" attribute; this type is never read back.
            writer.addAttribute("dn", mSubject);
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }
        
        public String getSubject()
        {
            return mSubject;
        }
        
        public void setSubject(String value)
        {
            mSubject = value;
        }
    }
    
    class AuditTrailMessage implements IConvertible
    {
        public String mMessage;
        public String[] mParameters;
        
        public AuditTrailMessage()
        {
            mMessage = "";
            mParameters = null;
        }
        
        public AuditTrailMessage(String message)
        {
            // The constructors assign the message directly and skip the null-to-empty rule in
            // setMessage, so a null passed here stays null.
            mMessage = message;
            mParameters = null;
        }
        
        public AuditTrailMessage(String message, List<String> parameters)
        {
            mMessage = message;
            mParameters = null;
            setParameters(parameters);
        }
        
        public AuditTrailMessage(AuditTrailMessage copy)
        {
            // getParameters returns a view, but setParameters copies it into a fresh array, so the
            // copy shares no array with the source.
            mMessage = copy.getMessage();
            mParameters = null;
            setParameters(copy.getParameters());
        }

        public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
            writer.addAttribute("am", mMessage);
            
            if (null != mParameters)
            {
                for (String parameter : mParameters)
                {
                    // Each parameter becomes its own "ap" child, in list order, after the "am"
                    // attribute.
                    writer.startNode("ap");
                    context.convertAnother(parameter);
                    writer.endNode();
                }
            }
        }

        public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            throw new UnsupportedOperationException("Deserialization is not supported.");
        }
        
        public String getMessage()
        {
            return mMessage;
        }
        
        public void setMessage(String value)
        {
            mMessage = null == value ? "" : value;
        }
        
        public List<String> getParameters()
        {
            // The returned list is a fixed-size view of the stored array: set() writes through to
            // this message, while add() and remove() throw.
            return null == mParameters ? null : Arrays.asList(mParameters);
        }
        
        public void setParameters(List<String> value)
        {
            // Null and empty lists are both stored as null, so marshal writes no "ap" children for
            // either; the list is copied into a new array, so later changes to the caller's list
            // do not show here.
            mParameters = (null == value || 0 == value.size()) ? null : value.toArray(new String[value.size()]); 
        }
    }
}
