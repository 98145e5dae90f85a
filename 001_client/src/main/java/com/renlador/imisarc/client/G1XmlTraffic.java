package com.renlador.imisarc.client;
import com.renlador.imisarc.client.xstream.XStream;
import com.renlador.imisarc.client.xstream.converters.ConversionException;
import com.renlador.imisarc.client.xstream.converters.Converter;
import com.renlador.imisarc.client.xstream.converters.MarshallingContext;
import com.renlador.imisarc.client.xstream.converters.SingleValueConverter;
import com.renlador.imisarc.client.xstream.converters.UnmarshallingContext;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamReader;
import com.renlador.imisarc.client.xstream.io.HierarchicalStreamWriter;
import com.renlador.imisarc.client.xstream.io.StreamException;
import com.renlador.imisarc.client.xstream.io.xml.CompactWriter;
import com.renlador.imisarc.client.xstream.mapper.Mapper;
import com.renlador.util.Convert;
import com.renlador.util.XmlConvert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;

interface G1XmlTraffic {

	/**
	 * Implements a simple request message for Generation 1 servers.
	 * 
	 *  <remarks>
	 *  Every request message contains a single operation request and 
	 *  must be encoded within a <b>req</b> XML element.
	 * </remarks>
	 */
	public static class Request {
		public int mVersion;
		public Object mOperation;
		
		public Request(int version) {
			mVersion = version;
			mOperation = null;
		}
		
		/**
		 * Gets the action version code.
		 * 
		 * @return The action version code.
		 */
		public int getVersion() {
			return mVersion;
		}
		
		public Class getType() {
			return (null == mOperation) ? null : mOperation.getClass();
		}
		
		public <T> T getOperation(Class<T> type) {
			if (null == type)
				throw new NullPointerException("type is a null reference.");
			return type.cast(mOperation);
		}
		
		public <T> void setOperation(T operation) {
			mOperation = operation;
		}
	}

	/**
	 * Implements an anonymous request message for Generation 1 servers.
	 * 
	 *  <remarks>
	 *  Every request message contains a single operation request and 
	 *  must be encoded within an <b>anonreq</b> XML element.
	 * </remarks>
	 */
	public static class AnonymousRequest {
		public int mVersion;
		public Object mOperation;
		
		public AnonymousRequest(int version) {
			mVersion = version;
			mOperation = null;
		}
		
		/**
		 * Gets the action version code.
		 * 
		 * @return The action version code.
		 */
		public int getVersion() {
			return mVersion;
		}
		
		public Class getType() {
			return (null == mOperation) ? null : mOperation.getClass();
		}
		
		public <T> T getOperation(Class<T> type) {
			if (null == type)
				throw new NullPointerException("type is a null reference.");
			return type.cast(mOperation);
		}
		
		public <T> void setOperation(T operation) {
			mOperation = operation;
		}
	}

	/**
	 * Directory entity query request.
	 * 
	 * Corresponds to <i>de</i> XML-elements <i>dn</i> attribute.
	 */
	public static class QueryDirectoryEntity implements IConvertible {
		public String mSubject;

		public QueryDirectoryEntity() {
			mSubject = "";
		}

		public QueryDirectoryEntity(String subject) {
			mSubject = subject;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("dn", mSubject);
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the name of the object.
		 * 
		 * @return The name of the object.
		 */
		public String getSubject() {
			return mSubject;
		}

		/**
		 * Sets the name of the object.
		 * 
		 * @param value The name of the object to set.
		 */
		public void setSubject(String value) {
			mSubject = value;
		}
	}

	/**
	 * Directory entity icon write request.
	 * 
	 * Corresponds to <i>ic</i> XML-elements.
	 */
	public static class WriteDirectoryEntityIcon implements IConvertible {
		public String mValue;
		
		public WriteDirectoryEntityIcon() {
			mValue = null;
		}
		
		public WriteDirectoryEntityIcon(String value) {
			mValue = value;
		}
		
		public WriteDirectoryEntityIcon(ReadDirectoryEntityIcon data) {
			mValue = data.mValue;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.setValue(null == mValue ? "" : mValue);
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
		
		public byte[] getData() {
			return (null == mValue) ? null : Convert.base64ToBytes(mValue);
		}
	}

	/**
	 * This class represents a stub of a directory object property value.
	 */
	public static class PropertyValueStub implements IConvertible {
		public String mValue;

		public PropertyValueStub() {
			mValue = null;
		}

		public PropertyValueStub(String value) {
			mValue = value;
		}
		
		public PropertyValueStub(PropertyValueStub copy) {
			mValue = copy.mValue;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.setValue(mValue);
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the property value.
		 * 
		 * @return The value of the property.
		 */
		public String getValue() {
			return mValue;
		}
	}

	/**
	 * Archive info request.
	 * 
	 * <ai v="1" id="0"></ai> request encoded in XML.
	 */
	@RequestType(anonymous = true)
	public static class ArchiveInfoReq implements IConvertible {
		public int mVersion;
		public int mId;

		public ArchiveInfoReq() {
			mVersion = 1;
			mId = 0;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version code.
		 * 
		 * @return The version code.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the request Id.
		 * 
		 * @return The request Id.
		 */
		public int getId() {
			return mId;
		}
	}

	/**
	 * Authentication request.
	 * 
	 * <au v="1" id="0"></au> request encoded in XML.
	 */
	@RequestType(anonymous = true)
	public static class AuthenticateReq implements IConvertible {
		public int mVersion;
		public int mId;

		public AuthenticateReq() {
			mVersion = 1;
			mId = 0;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version code.
		 * 
		 * @return The version code.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the request Id.
		 * 
		 * @return The request Id.
		 */
		public int getId() {
			return mId;
		}
	}

	interface IConvertible {
		void marshal(HierarchicalStreamWriter writer, MarshallingContext context);

		void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
	}

	@SuppressWarnings("rawtypes")
	static class GenericConverter<T extends IConvertible> implements Converter {
		private Class<T> mType;

		public GenericConverter(Class<T> type) {
			if (null == type)
				throw new NullPointerException("type is a null reference.");
			mType = type;
		}

		public Class<T> getType() {
			return mType;
		}

		@Override
		public boolean canConvert(Class type) {
			return mType.equals(type);
		}

		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			try {
				IConvertible convertible = (IConvertible) source;
				convertible.marshal(writer, context);
			} catch(Throwable throwable) {
				throw new RuntimeException("Error serializing class " + 
						getClass().getCanonicalName() + ".", throwable);
			}
		}

		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			try {
				T result = mType.newInstance();
				result.unmarshal(reader, context);
				return result;
			} catch(Throwable throwable) {
				throw new RuntimeException("Error deserializing class " + 
						getClass().getCanonicalName() + ".", throwable);
			}
		}
	}

	static class UshortConverter implements SingleValueConverter {
		public static String toString(short number) {
			return XmlConvert.toString(number, true);
		}

		public static short toShortValue(String text) {
			try {
				return XmlConvert.toUShort(text);
			} catch (NumberFormatException numberFormatException) {
				throw new ConversionException("unsigned short value cannot be parsed.", numberFormatException);
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return type.equals(short.class) || type.equals(Short.class);
		}

		@Override
		public String toString(Object obj) {
			String ui = null;
			if (null != obj)
				ui = toString(((Short) obj).shortValue());
			return ui;
		}

		@Override
		public Object fromString(String text) {
			Short i = null;
			if (null != text && 0 < text.length())
				i = toShortValue(text);
			return i;
		}
	}

	static class IntConverter implements SingleValueConverter {
		public static String toString(int number) {
			return XmlConvert.toString(number, true);
		}

		public static int toIntValue(String text) {
			try {
				return XmlConvert.toInt(text);
			} catch (NumberFormatException numberFormatException) {
				throw new ConversionException("unsigned int value cannot be parsed.", numberFormatException);
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return type.equals(int.class) || type.equals(Integer.class);
		}

		@Override
		public String toString(Object obj) {
			String ui = null;
			if (null != obj)
				ui = toString(((Integer) obj).intValue());
			return ui;
		}

		@Override
		public Object fromString(String text) {
			Integer i = null;
			if (null != text && 0 < text.length())
				i = toIntValue(text);
			return i;
		}
	}

	static class UintConverter implements SingleValueConverter {
		public static String toString(int number) {
			return XmlConvert.toString(number, true);
		}

		public static int toIntValue(String text) {
			try {
				return XmlConvert.toUInt(text);
			} catch (NumberFormatException numberFormatException) {
				throw new ConversionException("unsigned int value cannot be parsed.", numberFormatException);
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return type.equals(int.class) || type.equals(Integer.class);
		}

		@Override
		public String toString(Object obj) {
			String ui = null;
			if (null != obj)
				ui = toString(((Integer) obj).intValue());
			return ui;
		}

		@Override
		public Object fromString(String text) {
			Integer i = null;
			if (null != text && 0 < text.length())
				i = toIntValue(text);
			return i;
		}
	}

	static class LongConverter implements SingleValueConverter {
		public static String toString(long number) {
			return XmlConvert.toString(number, false);
		}

		public static long toLongValue(String text) {
			try {
				return XmlConvert.toLong(text);
			} catch (NumberFormatException numberFormatException) {
				throw new ConversionException("long value cannot be parsed.", numberFormatException);
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		@Override
		public String toString(Object obj) {
			String l = null;
			if (null != obj)
				l = toString(((Long) obj).longValue());
			return l;
		}

		@Override
		public Object fromString(String text) {
			Long l = null;
			if (null != text && 0 < text.length())
				l = toLongValue(text);
			return l;
		}
	}

	static class UlongConverter implements SingleValueConverter {
		public static String toString(long number) {
			return XmlConvert.toString(number, true);
		}

		public static long toLongValue(String text) {
			try {
				return XmlConvert.toULong(text);
			} catch (NumberFormatException numberFormatException) {
				throw new ConversionException("ulong value cannot be parsed.", numberFormatException);
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean canConvert(Class type) {
			return type.equals(long.class) || type.equals(Long.class);
		}

		@Override
		public String toString(Object obj) {
			String ul = null;
			if (null != obj)
				ul = toString(((Long) obj).longValue());
			return ul;
		}

		@Override
		public Object fromString(String text) {
			Long l = null;
			if (null != text && 0 < text.length())
				l = toLongValue(text);
			return l;
		}
	}

	static class CalendarConverter implements SingleValueConverter {
		public static String toString(Calendar calendar) {
			if (null != calendar)
				return XmlConvert.toString(calendar);
			return null;
		}

		public static Calendar toCalendar(String text) {
			Calendar calendar = null;
			try {
				if (null != text && 0 < text.length())
					calendar = XmlConvert.toCalendar(text);
			} catch (Throwable throwable) {
				throw new ConversionException("Date and time value cannot be parsed.", throwable);
			}
			return calendar;
		}

		@Override
		@SuppressWarnings("rawtypes")
		public boolean canConvert(Class type) {
			return type.equals(Calendar.class);
		}

		@Override
		public String toString(Object obj) {
			return toString((Calendar) obj);
		}

		@Override
		public Object fromString(String text) {
			return toCalendar(text);
		}
	}

	abstract class BaseSerializer {
		private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		protected XStream mXStream;

		public BaseSerializer() {
			mXStream = new XStream();
			init();
		}

		public abstract void init();

		public abstract static class BaseConverter implements Converter {
			@SuppressWarnings("rawtypes")
			private Class mType;
			private Mapper mMapper;

			@SuppressWarnings("rawtypes")
			public BaseConverter(Class type, Mapper mapper) {
				if (null == type)
					throw new NullPointerException("type is a null reference.");
				if (null == mapper)
					throw new NullPointerException("mapper is a null reference.");

				mType = type;
				mMapper = mapper;
			}

			@Override
			@SuppressWarnings("rawtypes")
			public boolean canConvert(Class type) {
				return mType.equals(type);
			}

			public String getAliasName(Object obj) {
				return mMapper.serializedClass(obj.getClass());
			}
			
			@SuppressWarnings("rawtypes")
			public Class getAliasType(String alias) {
				return mMapper.realClass(alias);
			}
		}

		String toXML(Object req) {
			return XML_DECLARATION + "\n" + mXStream.toXML(req);
		}
		
		private void toXML(Object req, OutputStream out) {
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(out, "UTF-8");
				writer.write(XML_DECLARATION);
			} catch (IOException e) {
				throw new StreamException(e);
			}
			mXStream.marshal(req, new CompactWriter(writer));
		}
		
		public void toXML(Request req, OutputStream out) {
			toXML((Object)req, out);
		}
		
		public void toXML(AnonymousRequest req, OutputStream out) {
			toXML((Object)req, out);
		}
		
		Object fromXML(String rsp) {
			return mXStream.fromXML(rsp);
		}
		
		public Object fromXML(InputStream in) {
			return mXStream.fromXML(in);
		}
	}
	
	class AnonymousRequestSerializer extends BaseSerializer {

		public static class AnonymousRequestConverter extends BaseSerializer.BaseConverter {

			public AnonymousRequestConverter(XStream xstream) {
				super(AnonymousRequest.class, xstream.getMapper());
			}

			@Override
			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				AnonymousRequest anonymousRequest = (AnonymousRequest) source;
				writer.addAttribute("v", UintConverter.toString(anonymousRequest.mVersion));
				if (null != anonymousRequest.mOperation) {
					writer.startNode(getAliasName(anonymousRequest.mOperation));
					context.convertAnother(anonymousRequest.mOperation);
					writer.endNode();
				}
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				throw new UnsupportedOperationException("Deserialization is not supported.");
			}
		}	
		
		@Override
		public void init() {
			mXStream.registerConverter(new CalendarConverter());
			mXStream.alias("anonreq", AnonymousRequest.class);
			mXStream.registerConverter(new AnonymousRequestConverter(mXStream));
			mXStream.alias("ai", ArchiveInfoReq.class);
			mXStream.registerConverter(new GenericConverter(ArchiveInfoReq.class));
			mXStream.alias("au", AuthenticateReq.class);
			mXStream.registerConverter(new GenericConverter(AuthenticateReq.class));
		}

	}
	
	class RequestSerializer extends BaseSerializer {

		public static class RequestConverter extends BaseSerializer.BaseConverter {

			public RequestConverter(XStream xstream) {
				super(Request.class, xstream.getMapper());
			}

			@Override
			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				Request request = (Request) source;
				writer.addAttribute("v", UintConverter.toString(request.mVersion));
				if (null != request.mOperation) {
					writer.startNode(getAliasName(request.mOperation));
					context.convertAnother(request.mOperation);
					writer.endNode();
				}
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				throw new UnsupportedOperationException("Deserialization is not supported.");
			}
		}	
		
		@Override
		public void init() {
			mXStream.registerConverter(new CalendarConverter());
			mXStream.alias("req", Request.class);
			mXStream.registerConverter(new RequestConverter(mXStream));
			mXStream.alias("id", EntityId.class);
			mXStream.registerConverter(new GenericConverter(EntityId.class));
			mXStream.alias("am", AuditTrailMessage.class);
			mXStream.registerConverter(new GenericConverter(AuditTrailMessage.class));
			mXStream.alias("de", QueryDirectoryEntity.class);
			mXStream.registerConverter(new GenericConverter(QueryDirectoryEntity.class));
			mXStream.alias("de", WriteDirectoryEntity.class);
			mXStream.registerConverter(new GenericConverter(WriteDirectoryEntity.class));
			mXStream.alias("ic", WriteDirectoryEntityIcon.class);
			mXStream.registerConverter(new GenericConverter(WriteDirectoryEntityIcon.class));
			mXStream.alias("cp", ChangePassword.class);
			mXStream.registerConverter(new GenericConverter(ChangePassword.class));
			mXStream.alias("ae", WriteACLEntry.class);
			mXStream.registerConverter(new GenericConverter(WriteACLEntry.class));
			mXStream.alias("pv", PropertyValueStub.class);
			mXStream.registerConverter(new GenericConverter(PropertyValueStub.class));
			mXStream.alias("pv", WritePropertyValue.class);
			mXStream.registerConverter(new GenericConverter(WritePropertyValue.class));
			mXStream.alias("pr", PropertyStub.class);
			mXStream.registerConverter(new GenericConverter(PropertyStub.class));
			mXStream.alias("pr", WriteProperty.class);
			mXStream.registerConverter(new GenericConverter(WriteProperty.class));
			mXStream.alias("ep", WriteSystemProperty.class);
			mXStream.registerConverter(new GenericConverter(WriteSystemProperty.class));
			mXStream.alias("so", CollectionSortKey.class);
			mXStream.registerConverter(new GenericConverter(CollectionSortKey.class));
			mXStream.alias("ec", CollectionRead.class);
			mXStream.registerConverter(new GenericConverter(CollectionRead.class));
			mXStream.alias("erd", WriteRetentionData.class);
			mXStream.registerConverter(new GenericConverter(WriteRetentionData.class));
			mXStream.alias("cr", EntityCreateReq.class);
			mXStream.registerConverter(new GenericConverter(EntityCreateReq.class));
			mXStream.alias("op", EntityOpenReq.class);
			mXStream.registerConverter(new GenericConverter(EntityOpenReq.class));
			mXStream.alias("rm", EntityRemoveReq.class);
			mXStream.registerConverter(new GenericConverter(EntityRemoveReq.class));
			mXStream.alias("rd", EntityReadReq.class);
			mXStream.registerConverter(new GenericConverter(EntityReadReq.class));
			mXStream.alias("wr", EntityWriteReq.class);
			mXStream.registerConverter(new GenericConverter(EntityWriteReq.class));
			mXStream.alias("co", EntityCommitReq.class);
			mXStream.registerConverter(new GenericConverter(EntityCommitReq.class));
			mXStream.alias("cl", EntityCloseReq.class);
			mXStream.registerConverter(new GenericConverter(EntityCloseReq.class));
			mXStream.alias("mv", EntityMoveReq.class);
			mXStream.registerConverter(new GenericConverter(EntityMoveReq.class));
			mXStream.alias("in", EntityInfoReq.class);
			mXStream.registerConverter(new GenericConverter(EntityInfoReq.class));
			mXStream.alias("sc", EntitySetSecurityClassReq.class);
			mXStream.registerConverter(new GenericConverter(EntitySetSecurityClassReq.class));
			mXStream.alias("st", EntitySetStatusReq.class);
			mXStream.registerConverter(new GenericConverter(EntitySetStatusReq.class));
			mXStream.alias("bc", BinaryObjectCreateReq.class);
			mXStream.registerConverter(new GenericConverter(BinaryObjectCreateReq.class));
			mXStream.alias("bc2", BinaryObjectCreate2Req.class);
			mXStream.registerConverter(new GenericConverter(BinaryObjectCreate2Req.class));
			mXStream.alias("bo", BinaryObjectOpenReq.class);
			mXStream.registerConverter(new GenericConverter(BinaryObjectOpenReq.class));
			mXStream.alias("bo2", BinaryObjectOpen2Req.class);
			mXStream.registerConverter(new GenericConverter(BinaryObjectOpen2Req.class));
			mXStream.alias("bm", BinaryObjectManageReq.class);
			mXStream.registerConverter(new GenericConverter(BinaryObjectManageReq.class));
			mXStream.alias("bt", BinaryObjectTransferReq.class);
			mXStream.registerConverter(new GenericConverter(BinaryObjectTransferReq.class));
			mXStream.alias("dr", DirectoryReadReq.class);
			mXStream.registerConverter(new GenericConverter(DirectoryReadReq.class));
			mXStream.alias("dw", DirectoryWriteReq.class);
			mXStream.registerConverter(new GenericConverter(DirectoryWriteReq.class));
			mXStream.alias("ti", TemplateInfoReq.class);
			mXStream.registerConverter(new GenericConverter(TemplateInfoReq.class));
			mXStream.alias("cc", CollectionCreateReq.class);
			mXStream.registerConverter(new GenericConverter(CollectionCreateReq.class));
			mXStream.alias("cm", CollectionManageReq.class);
			mXStream.registerConverter(new GenericConverter(CollectionManageReq.class));
			mXStream.alias("ero", EntityRetentionOpenReq.class);
			mXStream.registerConverter(new GenericConverter(EntityRetentionOpenReq.class));
			mXStream.alias("erc", EntityRetentionCloseReq.class);
			mXStream.registerConverter(new GenericConverter(EntityRetentionCloseReq.class));
			mXStream.alias("cout", EntityCheckOutReq.class);
			mXStream.registerConverter(new GenericConverter(EntityCheckOutReq.class));
			mXStream.alias("cin", EntityCheckInReq.class);
			mXStream.registerConverter(new GenericConverter(EntityCheckInReq.class));
			mXStream.alias("ot", ObjectTransferReq.class);
			mXStream.registerConverter(new GenericConverter(ObjectTransferReq.class));
		}

	}

}
