/*
 * Models the XML request and response messages exchanged with Generation 1 servers and binds them
 * to XStream. A Request or AnonymousRequest wrapper holds one operation object. RequestSerializer
 * or AnonymousRequestSerializer writes the wrapper as a req or anonreq root whose single child
 * element is named by the alias registered for the operation's class. ResponseSerializer reads an
 * rsp root into a Response whose operation is built from the first child element. Every operation
 * and nested data type implements IConvertible and is handled by a GenericConverter, which creates
 * the object or delegates to it; most types support only the direction they travel in, while
 * EntityId, used on both sides, supports both. The numeric and calendar converters supply the
 * static helpers these types use to format and parse attribute text.
 */
package com.renlador.imisarc.client;
import com.renlador.annotation.Nullable;
import com.renlador.util.BitVector32;
import com.renlador.util.BitVector64;
import com.renlador.util.Convert;
import com.renlador.util.Pair;
import com.renlador.util.XmlConvert;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.SingleValueConverter;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * XML traffic data objects and their converters.
 * <p>
 * Request and response message types of the XML traffic. Requests only marshal and responses only
 * unmarshal. Calling the other direction throws UnsupportedOperationException. Nested types of an
 * interface are implicitly static.
 * <p>
 * The types cover:
 * <ul>
 * <li>XML forms of directory entities and their icons;
 * <li>simple service read XML traffic;
 * <li>wire types exchanged with the entity service;
 * <li>message types for the binary object exchange, each read from or written to XML attributes and
 * child nodes;
 * <li>the interaction with the entity manager via XML traffic.
 * </ul>
 */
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
		/**
		 * Protocol version of the wrapper, written by RequestConverter as the v attribute of the
		 * req element; the operation inside carries its own, separate v attribute.
		 */
		public int mVersion;
		/**
		 * The one operation of this request. RequestConverter writes it as the only child element,
		 * named by the alias its class has in RequestSerializer; when it is null the req element
		 * is written with no child at all.
		 */
		public Object mOperation;
		
		/**
		 * The operation starts out null, so setOperation must be called before marshalling for the
		 * request to carry any work.
		 */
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
		
		/**
		 * Returns the runtime class of the stored operation, or null while none is set, so callers
		 * can test the type before calling getOperation.
		 */
		public Class getType() {
			return (null == mOperation) ? null : mOperation.getClass();
		}
		
		/**
		 * Class.cast returns null for a null operation and throws ClassCastException when the
		 * stored object is not of the requested type, so the type check happens here rather than
		 * at the call site.
		 */
		public <T> T getOperation(Class<T> type) {
			if (null == type)
				throw new NullPointerException("type is a null reference.");
			return type.cast(mOperation);
		}
		
		/**
		 * The type parameter only serves the call site; any object is accepted here, but
		 * marshalling succeeds only for classes that RequestSerializer has both an alias and a
		 * converter for.
		 */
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
		/**
		 * Same role as Request.mVersion, written on the anonreq root by AnonymousRequestConverter.
		 */
		public int mVersion;
		/**
		 * Operation written as the single child of anonreq; only the classes registered in
		 * AnonymousRequestSerializer, ArchiveInfoReq and AuthenticateReq, can be marshalled inside
		 * this wrapper.
		 */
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
		
		/**
		 * Null while no operation has been set.
		 */
		public Class getType() {
			return (null == mOperation) ? null : mOperation.getClass();
		}
		
		/**
		 * A null operation yields null; a mismatched type throws ClassCastException from
		 * Class.cast.
		 */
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
	 * Retrieves entity information held on the directory server.
	 * 
	 * Corresponds to <i>de</i> XML-elements <i>dn</i> attribute.
	 */
	static class QueryDirectoryEntity implements IConvertible
	{
		/**
		 * The entity subject.
		 */
		public String mSubject;

		/**
		 * Constructs the QueryDirectoryEntity class.
		 * 
		 */
		public QueryDirectoryEntity()
		{
			// An empty subject is written as an empty dn attribute rather than being left out.
			mSubject = "";
		}

		/**
		 * Constructs the QueryDirectoryEntity class.
		 * 
		 * @param subject The entity subject.
		 * 
		 */
		public QueryDirectoryEntity(String subject)
		{
			// The subject is stored as given and written unchanged by marshal;
			// DirectoryReadReq.setSubjects creates one of these per subject.
			mSubject = subject;
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			// The subject is written only as the "dn" attribute; this type is never read back.
			writer.addAttribute("dn", mSubject);
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// Requests of this type are only written, so reading one back always throws.
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the entity subject.
		 * 
		 * @return The subject.
		 */
		public String getSubject()
		{
			return mSubject;
		}

		/**
		 * Sets the entity subject.
		 * 
		 * @param value The subject.
		 */
		public void setSubject(String value)
		{
			mSubject = value;
		}
	}

	/**
	 * Directory entity icon write request.
	 * 
	 * Corresponds to <i>ic</i> XML-elements.
	 */
	public static class WriteDirectoryEntityIcon implements IConvertible {
		/**
		 * Base64 text of the icon image, sent as the element text of ic; getData decodes it back
		 * to bytes.
		 */
		public String mValue;
		
		/**
		 * A null value is still written, as an empty ic element, see marshal.
		 */
		public WriteDirectoryEntityIcon() {
			mValue = null;
		}
		
		public WriteDirectoryEntityIcon(String value) {
			mValue = value;
		}
		
		/**
		 * Takes over only the encoded value of a read icon; the content type held by
		 * ReadDirectoryEntityIcon has no field here and is not carried across.
		 */
		public WriteDirectoryEntityIcon(ReadDirectoryEntityIcon data) {
			mValue = data.mValue;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			// Null becomes empty text, so the server receives an empty icon element rather than a
			// missing one whenever this object is marshalled.
			writer.setValue(null == mValue ? "" : mValue);
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// Write-only type: unmarshalling always throws.
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
		
		public byte[] getData() {
			// Decodes on every call through Convert.base64ToBytes; a null value returns null
			// without reaching the decoder, which WriteDirectoryEntity.getIcon relies on.
			return (null == mValue) ? null : Convert.base64ToBytes(mValue);
		}
	}

	/**
	 * This class represents a stub of a directory object property value.
	 * Represents a property value, through which files are managed.
	 */
	static class PropertyValueStub implements IConvertible {
		/**
		 * The property value.
		 */
		public String mValue;

		/**
		 * Constructs the PropertyValue class.
		 * 
		 */
		public PropertyValueStub()
		{
			// Null until a value is given; PropertyStub holds these as the pv values of a
			// property, for example one per file name in the binary object requests.
			mValue = null;
		}

		/**
		 * Constructs the PropertyValue class.
		 * 
		 * @param value Property value.
		 * 
		 */
		public PropertyValueStub(String value)
		{
			mValue = value;
		}

		/**
		 * Constructs the PropertyValue class from the given source object.
		 * 
		 * @param source The source object.
		 * 
		 */
		public PropertyValueStub(PropertyValueStub source)
		{
			// Copies the value reference; strings are immutable, so the copy is independent of the
			// source.
			mValue = source.mValue;
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// The value becomes the element text of the pv child that PropertyStub starts before
			// delegating here.
			writer.setValue(mValue);
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// Only written, never read back.
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the property value.
		 * 
		 * @return The value of the property.
		 */
		public String getValue()
		{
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
		/**
		 * Written as the v attribute; fixed at 1 by the constructor and not changeable through a
		 * setter.
		 */
		public int mVersion;
		/**
		 * Request identifier, written as id; stays 0 because no setter exists.
		 */
		public int mId;

		/**
		 * The RequestType annotation marks this class as anonymous, and AnonymousRequestSerializer
		 * registers it under the alias ai, so it travels inside an anonreq root rather than a req
		 * root.
		 */
		public ArchiveInfoReq() {
			mVersion = 1;
			mId = 0;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			// Both values go through UintConverter, so they are formatted as unsigned text. The
			// element name ai itself comes from the alias looked up by AnonymousRequestConverter,
			// not from this method.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// Only the request direction is implemented; the reply arrives as an ai element under
			// rsp and is read as ArchiveInfoRsp.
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
		/**
		 * Version attribute, fixed at 1 and without a setter.
		 */
		public int mVersion;
		public int mId;

		/**
		 * Marked anonymous like ArchiveInfoReq and registered as au in AnonymousRequestSerializer;
		 * its reply is read as AuthenticateRsp, whose si and svc children carry the session and
		 * service data.
		 */
		public AuthenticateReq() {
			mVersion = 1;
			mId = 0;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			// Only v and id are written; the element has no children.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// Write-only type: the reply has its own class.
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

	/* ******************************************
	 * Base interface & Converters
	 * ******************************************/

	/**
	 * Base interface that all objects being marshalled have to implement.
	 * Common interface of the traffic data objects. Converters delegate
	 * serialization/deserialization to the underlying traffic data objects.
	 * Messages that write or read their own XML form through the XStream reader and writer, using
	 * short attribute and element names.
	 * <p>
	 * Each type implements just the direction it is used in; the other direction throws
	 * UnsupportedOperationException.
	 */
	static interface IConvertible
	{
		/**
		 * Serializes the instance into the XML representation.
		 *
		 * @param writer   XML node writer, positioned at appropriate parent node.
		 * @param context  Marshalling context.
		 */
		void marshal(HierarchicalStreamWriter writer, MarshallingContext context);

		/**
		 * Deserializes the instance from an XML document.
		 *
		 * @param reader   XML node reader, positioned at appropriate node.
		 * @param context  Unmarshalling context.
		 */
		void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
	}

	/**
	 * Runtime retention lets the flag be read by reflection on the request class.
	 * anonymous is false unless set.
	 */
	@Documented
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface RequestType
	{
		/**
		 * Defaults to false, so a class carries the anonymous flag only when annotated with
		 * anonymous = true, as ArchiveInfoReq and AuthenticateReq are.
		 */
		boolean anonymous() default false;
	}

	/**
	 * Adapts one IConvertible class to XStream. One instance is registered per class in each
	 * serializer's init, and XStream picks it through canConvert whenever convertAnother meets an
	 * object or a requested type of that class.
	 */
	@SuppressWarnings("rawtypes")
	static class GenericConverter<T extends IConvertible> implements Converter {
		/**
		 * The exact class this converter handles and instantiates when reading.
		 */
		private Class<T> mType;

		/**
		 * A null type would make canConvert fail on every lookup XStream performs, so it is
		 * rejected when the converter is built.
		 */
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
			// Exact class equality: a subclass of mType is not matched, so each concrete class
			// needs its own registration.
			return mType.equals(type);
		}

		/**
		 * Delegates writing to the object itself. The surrounding element has already been started
		 * by the caller, either by a parent's startNode or by a wrapper converter for the
		 * operation child.
		 */
		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			try {
				// XStream only hands objects that passed canConvert, so the cast holds for
				// registered types.
				IConvertible convertible = (IConvertible) source;
				convertible.marshal(writer, context);
			} catch(Throwable throwable) {
				// Any failure, including the UnsupportedOperationException thrown by response-only
				// types, is wrapped; the message names this converter class and the original
				// throwable is kept as the cause, where the real detail lives.
				throw new RuntimeException("Error serializing class " + 
						getClass().getCanonicalName() + ".", throwable);
			}
		}

		/**
		 * Builds an empty instance and lets it fill itself from the reader, which XStream has
		 * positioned on the element of this type.
		 */
		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			try {
				// Class.newInstance needs an accessible no-argument constructor, so every type
				// read through this converter must keep one; request types that only have
				// constructors with arguments are never read.
				T result = mType.newInstance();
				result.unmarshal(reader, context);
				return result;
			} catch(Throwable throwable) {
				// Reflection failures and parse errors such as ConversionException are wrapped
				// alike, keeping the original as cause.
				throw new RuntimeException("Error deserializing class " + 
						getClass().getCanonicalName() + ".", throwable);
			}
		}
	}

	/**
	 * Converts short and Short values as unsigned text. Its static toShortValue is what
	 * ReadProperty uses for the cv attribute.
	 */
	public static class UshortConverter implements SingleValueConverter {

		@Override
		public boolean canConvert(Class type) {
			// Claims both the primitive and the boxed type.
			return type.equals(short.class) || type.equals(Short.class);
		}

		@Override
		public Object fromString(String str) {
			// Null or empty text gives null rather than a parse attempt, so an absent attribute
			// stays absent.
			Short i = null;
			if (null != str && 0 < str.length()) {
				i = Short.valueOf(toShortValue(str));
			}
			return i;
		}

		@Override
		public String toString(Object obj) {
			String ui = null;
			if (null != obj) {
				// Unboxes and formats through the static helper below.
				ui = toString(((Short) obj).shortValue());
			}
			return ui;
		}
		
		public static String toString(final short i) {
			// Formats with the same true flag that IntConverter, UintConverter and UlongConverter
			// pass to XmlConvert; LongConverter alone passes false.
			return XmlConvert.toString(i, true);
		}
		
		public static short toShortValue(final String str) {
			try {
				// Parsed by XmlConvert.toUShort and returned in a Java short; a
				// NumberFormatException becomes ConversionException so XStream reports it as a
				// conversion failure.
				return XmlConvert.toUShort(str);
			} catch (NumberFormatException e) {
				throw new ConversionException("unsigned short value cannot be parsed.", e);
			}
		}
	}

	/**
	 * A converter to marshal or unmarshal Integer types to/from XML.
	 * <p>
	 * Each converter turns a null object into null text, and null or empty text into a null
	 * object. Parse failures come out as ConversionException.
	 */
	static class IntConverter implements SingleValueConverter {
		/**
		 * Converts the specified integer to an XML-compliant string.
		 *
		 * @param i
		 *         An integer.
		 * @return An XML-compliant string represenentation of the integer.
		 */
		public static String toString(final int i) {
			// Makes the same XmlConvert call as UintConverter.toString, so both produce identical
			// text for the same int; the two classes differ only in how they parse.
			return XmlConvert.toString(i, true);
		}

		/**
		 * Converts the specified integer string to an integer value.
		 *
		 * @param str
		 *         A string representing a signed integer.
		 * @return The integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an integer.
		 */
		public static int toIntValue(final String str) {
			try {
				// Parses with XmlConvert.toInt, the signed counterpart of the toUInt call in
				// UintConverter; Error reads its st status and ReadPropertyValue its rf flags
				// through this path, and CollectionCreateReq formats its filter mask with the
				// sibling toString.
				return XmlConvert.toInt(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("unsigned int value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			// Claims exactly the same types as UintConverter; the message types call the static
			// helpers directly and choose signed or unsigned parsing per attribute.
			return type.equals(int.class) || type.equals(Integer.class);
		}

		/**
		 * Converts an Integer object to an XML-compliant string.
		 *
		 * @param obj
		 *         An Integer object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String ui = null;
			if (null != obj) {
				// A non-Integer object fails the cast with ClassCastException.
				ui = toString(((Integer) obj).intValue());
			}
			return ui;
		}

		/**
		 * Converts an XML-compliant string to an integer.
		 *
		 * @param str
		 *         A string representing a signed integer.
		 * @return An Integer object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Integer i = null;
			if (null != str && 0 < str.length()) {
				// Empty text counts as absent and gives null.
				i = Integer.valueOf(toIntValue(str));
			}
			return i;
		}
	}

	//
	// Unsigned XML integer values are carried in Java's signed types:
	//
	// unsigned int   -> Java int
	// unsigned long  -> Java long
	//

	/**
	 * A converter for unsigned integers.
	 * <p>
	 * Handles both int and Integer. A null object maps to a null string, and a null or empty
	 * string maps to a null Integer instead of being parsed.
	 * The static helpers convert primitive values directly; the instance methods route boxed
	 * values through them.
	 */
	static class UintConverter implements SingleValueConverter
	{
		/**
		 * Converts the specified value to an equivalent string representation.
		 * 
		 * @param value
		 *            A number to convert.
		 * @return
		 * 			The string equivalent of {@code value}.
		 */
		public static String toString(final int value)
		{
			// Formats through XmlConvert with the same flag as IntConverter, so signed and
			// unsigned ints are written the same way; only parsing differs between the two
			// classes.
			return XmlConvert.toString(value, true);
		}

		/**
		 * Converts a numeric text representation to an equivalent value.
		 * 
		 * @param str 
		 *            The text representation of a number.
		 * @return
		 * 			The integer value of the {@code str}.
		 * @throws ConversionException
		 *             The value could not be converted.
		 */
		public static int toIntValue(final String str)
		{
			try
			{
				// Parses with XmlConvert.toUInt. Most v and id attributes of replies come through
				// here; unlike fromString, this helper has no null or empty check of its own, so
				// an absent attribute is handed to the parser as it is.
				return XmlConvert.toUInt(str);
			}
			catch (NumberFormatException ex)
			{
				throw new ConversionException("unsigned int value cannot be parsed.", ex);
			}
		}

		/* (non-Javadoc)
		 * @see com.thoughtworks.xstream.converters.SingleValueConverter#canConvert(java.lang.Class)
		 */
		@SuppressWarnings("rawtypes")
		public boolean canConvert(final Class type)
		{
			// Claims int and Integer exactly like IntConverter.
			return type.equals(int.class) || type.equals(Integer.class);
		}

		/* (non-Javadoc)
		 * @see com.thoughtworks.xstream.converters.SingleValueConverter#toString(java.lang.Object)
		 */
		public String toString(final Object obj)
		{
			String ui = null;

			if  (null != obj)
			{
				// Unboxes and delegates to the static formatter.
				ui = toString(((Integer)obj).intValue());
			}

			return ui;
		}

		/* (non-Javadoc)
		 * @see com.thoughtworks.xstream.converters.SingleValueConverter#fromString(java.lang.String)
		 */
		public Object fromString(final String str)
		{
			Integer i = null;

			// Null and empty text both map to null instead of reaching the parser, so an absent
			// attribute stays absent. The static toIntValue has no such check.
			if (null != str && 0 < str.length())
			{
				i = toIntValue(str);
			}

			return i;
		}
	}

	/**
	 * A converter to marshal or unmarshal Long types from/to XML. This converter will generate a string
	 * representation of the long value.
	 */
	static class LongConverter implements SingleValueConverter {
		/**
		 * Converts the specified signed long integer to an XML-compliant string.
		 *
		 * @param i
		 *         A signed long integer.
		 * @return An XML-compliant string represenentation of the long integer.
		 */
		public static String toString(final long i) {
			// Passes false to XmlConvert, unlike every other numeric converter here; it formats
			// signed long attributes such as the si size of WritePropertyValue.
			return XmlConvert.toString(i, false);
		}

		/**
		 * Converts the specified signed long integer string to an long integer value.
		 *
		 * @param str
		 *         A string representing an signed long integer.
		 * @return The signed long integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an long integer.
		 */
		public static long toLongValue(final String str) {
			try {
				// Signed parse through XmlConvert.toLong. CollectionCreateRsp relies on it for its
				// co count, whose sign matters, and several replies use it for si sizes and ix
				// indexes.
				return XmlConvert.toLong(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("long value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			// Shares its claim on long and Long with UlongConverter.
			return type.equals(long.class) || type.equals(Long.class);
		}

		/**
		 * Converts an Long object to an XML-compliant string of an signed long integer value.
		 *
		 * @param obj
		 *         An Long object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String l = null;
			if (null != obj) {
				// Unboxes and delegates to the static formatter.
				l = toString(((Long) obj).longValue());
			}
			return l;
		}

		/**
		 * Converts an XML-compliant string to a long integer.
		 *
		 * @param str
		 *         A string representing a long integer.
		 * @return An Long object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Long l = null;
			if (null != str && 0 < str.length()) {
				// Null or empty text yields null instead of an exception.
				l = Long.valueOf(toLongValue(str));
			}
			return l;
		}
	}

	/**
	 * A converter to marshal or unmarshal Long types from/to XML. This converter will generate a string
	 * representation of the unsigned long integer value.
	 * <p>
	 * The value is held in a signed long. It is parsed with toULong, so text above Long.MAX_VALUE
	 * depends on how XmlConvert maps it.
	 */
	static class UlongConverter implements SingleValueConverter {
		/**
		 * Converts the specified unsigned long integer to an XML-compliant string.
		 *
		 * @param i
		 *         An unsigned long integer.
		 * @return An XML-compliant string represenentation of the unsigned long integer.
		 */
		public static String toString(final long i) {
			// Formats with the true flag, as the other unsigned helpers do; handles, flag masks,
			// rights masks and numeric value ids are written through here.
			return XmlConvert.toString(i, true);
		}

		/**
		 * Converts the specified unsigned long integer string to an unsigned long integer value.
		 *
		 * @param str
		 *         A string representing an unsigned long integer.
		 * @return The signed long integer value represented by the string.
		 * @exception ConversionException
		 *         the string cannot be converted to an unsigned long integer.
		 */
		public static long toLongValue(final String str) {
			try {
				// Parses with XmlConvert.toULong into a signed long; flags and rights masks such
				// as er and fl come through here and are later tested bit by bit, so only their
				// bit pattern matters to the callers.
				return XmlConvert.toULong(str);
			} catch (final NumberFormatException e) {
				throw new ConversionException("ulong value cannot be parsed.", e);
			}
		}

		@Override
		public boolean canConvert(final Class type) {
			// Same exact-type claim as LongConverter.
			return type.equals(long.class) || type.equals(Long.class);
		}

		/**
		 * Converts an Long object to an XML-compliant string of an unsigned long integer value.
		 *
		 * @param obj
		 *         An Long object.
		 * @return An XML-compliant string representation of the object, or <code>null</code> if obj is
		 *         <code>null</code>.
		 */
		@Override
		public String toString(final Object obj) {
			String ul = null;
			if (null != obj) {
				// A non-Long object fails the cast.
				ul = toString(((Long) obj).longValue());
			}
			return ul;
		}

		/**
		 * Converts an XML-compliant string to a long integer.
		 *
		 * @param str
		 *         A string representing a long integer.
		 * @return An Long object, or <code>null</code> if str is <code>null</code> or an empty string.
		 */
		@Override
		public Object fromString(final String str) {
			Long l = null;
			if (null != str && 0 < str.length()) {
				// Empty text is treated as absent and gives null.
				l = Long.valueOf(toLongValue(str));
			}
			return l;
		}
	}

	/**
	 * Supports conversion to and from string for calendar dates.
	 * <p>
	 * Null or empty text gives a null Calendar, and a null Calendar gives null text. No default
	 * date is ever substituted.
	 */
	static class CalendarConverter implements SingleValueConverter
	{
		/**
		 * Null passes through as null; the text form itself comes from XmlConvert.
		 */
		public static String toString(Calendar date)
		{
			if (null != date)
				return XmlConvert.toString(date);
			else
				return null;
		}

		/**
		 * Unlike the numeric static helpers, this one checks for null and empty input itself, so
		 * an absent cr, up, ac, tf or tt attribute simply yields a null Calendar.
		 */
		public static Calendar toCalendar(String value)
		{
			try
			{
				Calendar result = null;

				// Empty text means no date.
				if (null != value && 0 < value.length())
					result = XmlConvert.toCalendar(value);

				return result;
			}
			catch(Throwable ex)
			{
				// Catches Throwable, so any failure inside XmlConvert.toCalendar, not only a
				// number format error, surfaces as ConversionException with the original as cause.
				throw new ConversionException("Date and time value cannot be parsed.", ex);
			}
		}

		public boolean canConvert(Class type)
		{
			// Matches only Calendar itself, not a subclass; message types format their Calendar
			// fields through the static helpers instead of relying on this lookup.
			return type.equals(Calendar.class);
		}

		public String toString(Object date)
		{
			// A non-Calendar object fails the cast.
			return toString((Calendar)date);
		}

		public Object fromString(String value)
		{
			return toCalendar(value);
		}
	}

	/**
	 * Shared XStream setup for the three serializers. The constructor builds and prepares the
	 * XStream instance, then calls init so the subclass can register aliases and converters; the
	 * toXML and fromXML methods then drive that one instance.
	 */
	abstract class BaseSerializer {
		/**
		 * Prepended to every written document; the string form adds a line break after it, the
		 * stream form does not.
		 */
		private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		/**
		 * One XStream per serializer instance, configured once by init and reused for every
		 * message afterwards.
		 */
		protected XStream mXStream;

		public BaseSerializer() {
			// A fresh XStream with its default converters; for the message classes, the converters
			// registered in init are picked instead of XStream's reflection-based default.
			mXStream = new XStream();
			// XStream's type permissions decide which classes may be created when reading; the
			// wildcard pattern, the interface's name followed by $*, allows the nested types of
			// G1XmlTraffic such as the reply classes.
			mXStream.allowTypesByWildcard(new String[] { G1XmlTraffic.class.getName() + "$*" });
			// Called from this constructor before any subclass field initializers have run, so an
			// implementation of init may rely only on mXStream.
			init();
		}

		/**
		 * Each subclass registers the aliases and converters for the message set it handles; a
		 * class missing here can be neither written nor read by that serializer.
		 */
		public abstract void init();

		/**
		 * Common base for the wrapper converters: checks the exact class and resolves element
		 * names through the XStream mapper in both directions.
		 */
		public abstract static class BaseConverter implements Converter {
			@SuppressWarnings("rawtypes")
			private Class mType;
			/**
			 * Mapper of the owning XStream, holding the aliases that init registers; aliases added
			 * after construction are still visible through it.
			 */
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
				// Exact class match, as in GenericConverter.
				return mType.equals(type);
			}

			/**
			 * Returns the alias registered for the object's class, for example op for an
			 * EntityOpenReq in RequestSerializer; that alias becomes the name of the operation's
			 * child element.
			 */
			public String getAliasName(Object obj) {
				return mMapper.serializedClass(obj.getClass());
			}
			
			@SuppressWarnings("rawtypes")
			public Class getAliasType(String alias) {
				return mMapper.realClass(alias);
			}
		}

		/**
		 * Package-private string form: the declaration, a line break, then XStream's default
		 * formatted output of the object.
		 */
		String toXML(Object req) {
			return XML_DECLARATION + "\n" + mXStream.toXML(req);
		}
		
		/**
		 * Writes UTF-8 text: first the declaration, then the compact XML without indentation or
		 * line breaks between elements.
		 */
		private void toXML(Object req, OutputStream out) {
			Writer writer = null;
			try {
				// The encoding name matches the one stated in the declaration, so the bytes agree
				// with what the header announces.
				writer = new OutputStreamWriter(out, "UTF-8");
				writer.write(XML_DECLARATION);
			} catch (IOException e) {
				// An I/O failure while writing the declaration is rethrown as XStream's
				// StreamException, the same type XStream uses for its own stream errors, so
				// callers handle a single exception type.
				throw new StreamException(e);
			}
			// The CompactWriter writes into the same Writer, so the root element follows the
			// declaration directly in the output.
			mXStream.marshal(req, new CompactWriter(writer));
		}
		
		/**
		 * The public stream entry points accept only the two wrapper types, so the root written to
		 * a stream is always req or anonreq.
		 */
		public void toXML(Request req, OutputStream out) {
			toXML((Object)req, out);
		}
		
		public void toXML(AnonymousRequest req, OutputStream out) {
			toXML((Object)req, out);
		}
		
		/**
		 * The returned type depends on the alias of the root element; for ResponseSerializer it is
		 * a Response.
		 */
		Object fromXML(String rsp) {
			return mXStream.fromXML(rsp);
		}
		
		/**
		 * Reads a document from the stream with the same aliases and converters as the string
		 * form.
		 */
		public Object fromXML(InputStream in) {
			return mXStream.fromXML(in);
		}
	}

	/**
	 * Serializer for anonymous requests: an anonreq root holding a single ai or au operation.
	 */
	class AnonymousRequestSerializer extends BaseSerializer {

		/**
		 * Writes the anonreq wrapper; it never reads one.
		 */
		public static class AnonymousRequestConverter extends BaseSerializer.BaseConverter {

			public AnonymousRequestConverter(XStream xstream) {
				// Accepts exactly AnonymousRequest and uses the mapper of the XStream it is
				// registered with.
				super(AnonymousRequest.class, xstream.getMapper());
			}

			@Override
			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				// Writes v on the root, then one child element named by the operation's alias;
				// context.convertAnother hands the operation to its GenericConverter, which calls
				// the operation's own marshal. For an AnonymousRequest holding an ArchiveInfoReq
				// this produces an anonreq element with v, containing an ai element with its own v
				// and id attributes.
				AnonymousRequest anonymousRequest = (AnonymousRequest) source;
				writer.addAttribute("v", UintConverter.toString(anonymousRequest.mVersion));
				// With no operation the root is written empty.
				if (null != anonymousRequest.mOperation) {
					writer.startNode(getAliasName(anonymousRequest.mOperation));
					context.convertAnother(anonymousRequest.mOperation);
					// Closes the operation element so the wrapper stays balanced.
					writer.endNode();
				}
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				// Anonymous replies are read with ResponseSerializer, not here.
				throw new UnsupportedOperationException("Deserialization is not supported.");
			}
		}	
		
		/**
		 * Registers the calendar converter, the wrapper alias and its converter, then each
		 * anonymous operation with its alias and a GenericConverter. An operation class missing
		 * here cannot be marshalled, because getAliasName and convertAnother both depend on these
		 * entries.
		 */
		@Override
		public void init() {
			mXStream.registerConverter(new CalendarConverter());
			mXStream.alias("anonreq", AnonymousRequest.class);
			mXStream.registerConverter(new AnonymousRequestConverter(mXStream));
			mXStream.alias("ai", ArchiveInfoReq.class);
			// ai and au are the only operations known to this serializer; any other object set on
			// an AnonymousRequest has no alias or converter here.
			mXStream.registerConverter(new GenericConverter(ArchiveInfoReq.class));
			mXStream.alias("au", AuthenticateReq.class);
			mXStream.registerConverter(new GenericConverter(AuthenticateReq.class));
		}

	}

	/**
	 * Serializer for session requests: a req root holding one operation, with every nested type
	 * those operations may contain registered as well.
	 */
	class RequestSerializer extends BaseSerializer {

		/**
		 * Writes the req wrapper; reading one is not supported.
		 */
		public static class RequestConverter extends BaseSerializer.BaseConverter {

			public RequestConverter(XStream xstream) {
				super(Request.class, xstream.getMapper());
			}

			@Override
			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				// Same layout as the anonymous wrapper: v on the root, then the operation as a
				// child named by its alias. For a Request holding an EntityCloseReq the child is a
				// cl element carrying v, id and h.
				Request request = (Request) source;
				writer.addAttribute("v", UintConverter.toString(request.mVersion));
				// A request without an operation is written as an empty req element.
				if (null != request.mOperation) {
					writer.startNode(getAliasName(request.mOperation));
					context.convertAnother(request.mOperation);
					writer.endNode();
				}
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
				// Requests are never read back.
				throw new UnsupportedOperationException("Deserialization is not supported.");
			}
		}	
		
		/**
		 * Aliases decide the element name only for the operation placed directly under req; nested
		 * values are written under names chosen in each marshal method, so for them only the
		 * converter entry matters. Some names, such as de, pv and pr, are given to two classes;
		 * requests only look names up from class to name, so each of those classes still resolves
		 * to its intended element name.
		 */
		@Override
		public void init() {
			mXStream.registerConverter(new CalendarConverter());
			mXStream.alias("req", Request.class);
			mXStream.registerConverter(new RequestConverter(mXStream));
			// EntityId is registered because many requests write id children through
			// convertAnother, which needs a converter for the class.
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
			// PropertyValueStub and WritePropertyValue share the pv element name; each class still
			// needs its own converter.
			mXStream.alias("pv", PropertyValueStub.class);
			mXStream.registerConverter(new GenericConverter(PropertyValueStub.class));
			mXStream.alias("pv", WritePropertyValue.class);
			mXStream.registerConverter(new GenericConverter(WritePropertyValue.class));
			// PropertyStub and WriteProperty both appear as pr children, the first in read and
			// collection requests, the second in entity writes.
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

	/**
	 * Serializer for server replies: an rsp root whose first child is decoded into the matching
	 * response type.
	 */
	class ResponseSerializer extends BaseSerializer
	{
		/**
		 * Reads the rsp wrapper; writing one is not supported.
		 */
		public static class ResponseConverter extends BaseConverter
		{
			public ResponseConverter(XStream xstream) 
			{
				// Accepts exactly Response.
				super(Response.class, xstream.getMapper());
			}

			@Override
			public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
				throw new UnsupportedOperationException("Serialization is not supported.");
			}

			@Override
			public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
			{
				// A fresh Response starts with version 1 until the v attribute overrides it.
				final Response r = new Response();

				// The v attribute is parsed through UintConverter.toIntValue, which has no null
				// check of its own, so a reply is expected to carry it.
				r.mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
				// Only the first child element is converted; a Response holds at most one
				// operation.
				if (reader.hasMoreChildren())
				{
					reader.moveDown();
					// The child's name is mapped back to a class, for example in to EntityInfoRsp
					// or err to Error, and convertAnother then runs that class's GenericConverter,
					// which creates the instance and calls its unmarshal. A name without an alias
					// fails in the mapper lookup.
					r.mOperation = context.convertAnother(r, getAliasType(reader.getNodeName()));
					// Returns the reader to the rsp level so XStream can finish the root element.
					reader.moveUp();
				}

				return r;
			}
		}


		/**
		 * Registers the reply types, including Error under err, so a failure reply decodes into a
		 * Response whose operation is an Error. Nested values are read by passing an explicit
		 * class to convertAnother, so their element names need no alias, but each class still
		 * needs its converter.
		 */
		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public void init()
		{
				mXStream.registerConverter(new CalendarConverter());

				mXStream.alias("rsp", Response.class);
				mXStream.registerConverter(new ResponseConverter(mXStream));

				// Error here is the nested G1XmlTraffic.Error, not java.lang.Error, because the
				// member type shadows the java.lang name inside this interface.
				mXStream.alias("err", Error.class);
				mXStream.registerConverter(new GenericConverter<Error>(Error.class));

				// The converter serves the many nested id children, which are read with an
				// explicit EntityId class.
				mXStream.alias("id", EntityId.class);
				mXStream.registerConverter(new GenericConverter<EntityId>(EntityId.class));

				mXStream.alias("cat", EntityCategory.class);
				mXStream.registerConverter(new GenericConverter<EntityCategory>(EntityCategory.class));

				mXStream.alias("rp", Report.class);
				mXStream.registerConverter(new GenericConverter<Report>(Report.class));

				// On this side de maps to ReadDirectoryEntity, while the request side uses the
				// same name for the query and write types.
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

				// Replies reuse the element names of their requests, cr for example; keeping
				// requests and replies in separate serializers lets each name map to one class per
				// direction.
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

				// ai and au complete the anonymous exchanges written by
				// AnonymousRequestSerializer.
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
	 * Failure reply, decoded from an err element placed under rsp in place of the expected
	 * operation.
	 */
	class Error implements IConvertible
	{
		public int mVersion;
		public int mId;
		/**
		 * Status code, parsed signed, so negative codes are kept as they are.
		 */
		public int mStatus;
		/**
		 * Message text from the msg attribute; null when the attribute is missing.
		 */
		public String mMessage;

		/**
		 * Needed by GenericConverter, which creates the instance with newInstance before calling
		 * unmarshal.
		 */
		public Error()
		{
		}

		/**
		 * Errors are only received.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
				// v and id are parsed unsigned and st signed, none of them with a null check of
				// their own; only msg may simply be absent.
				mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
				mId = UintConverter.toIntValue(reader.getAttribute("id"));
				mStatus = IntConverter.toIntValue(reader.getAttribute("st"));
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

	/**
	 * Reply wrapper decoded by ResponseConverter; it is never written.
	 */
	class Response
	{
			/**
			 * Stays 1 until ResponseConverter parses the v attribute.
			 */
			public int mVersion = 1;
			/**
			 * The decoded child object, for example an EntityOpenRsp or an Error; null when rsp
			 * had no child.
			 */
			public Object mOperation = null;

			public Response() {}

			public int getVersion() {
					return mVersion;
			}

			/**
			 * Lets callers branch on the reply type, for example Error versus the expected
			 * response class, before casting.
			 */
			public Class getType()
			{
				return null == mOperation ? null : mOperation.getClass();
			}

			/**
			 * Casting through Class.cast throws ClassCastException when the reply holds another
			 * type, such as an Error in place of the expected response.
			 */
			public <T> T getOperation(Class<T> type)
			{
				if (null == type)
					throw new NullPointerException("type is a null reference.");

				return type.cast(mOperation);
			}
	}

	/**
	 * Identifier of an entity: a one-letter kind code, an optional description and the identifier
	 * text. Many requests write it as an id child and many replies read it from one, so it
	 * implements both directions.
	 */
	class EntityId implements IConvertible
	{
		/**
		 * Kind code as sent in the it attribute: I, E, C or N, mapped by getKind and setKind.
		 */
		public String mKind;
		/**
		 * Optional de attribute, written only when non-null.
		 */
		public String mDescription;
		/**
		 * Identifier text; null stands for no value and is written as empty element text.
		 */
		public String mValue;

		public EntityId()
		{
			// N is the kind used when nothing else is set, and unmarshal keeps it when the it
			// attribute is missing.
			mKind = "N";
			mDescription = null;
			mValue = null;
		}

		/**
		 * setKind turns the enum into its code; a null kind fails, since a switch on a null enum
		 * throws NullPointerException.
		 */
		public EntityId(EntityIdKind idKind, String id)
		{
			mKind = "N";
			mDescription = null;
			mValue = null;
			setKind(idKind);
			setValue(id);
		}

		/**
		 * Same as the two-argument form, plus the description; ObjectTransferReq passes its coded
		 * descriptions through here.
		 */
		public EntityId(EntityIdKind idKind, String id, String description)
		{
			mKind = "N";
			mDescription = description;
			mValue = null;
			setKind(idKind);
			setValue(id);
		}

		/**
		 * Copies all three references; the strings are immutable, so the copy is independent of
		 * the source.
		 */
		public EntityId(EntityId copy)
		{
			mKind = copy.mKind;
			mDescription = copy.mDescription;
			mValue = copy.mValue;
		}

		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
				// The kind attribute comes first, the optional description next, then the
				// identifier as element text.
				writer.addAttribute("it", mKind);
				if (null != mDescription)
					writer.addAttribute("de", mDescription);
				// Null is written as empty text, and unmarshal maps empty text back to null, so a
				// null value survives a round trip.
				writer.setValue(null == mValue ? "" : mValue);
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
				// Attributes that are absent leave the values set by the constructor untouched, so
				// a missing it keeps N and a missing de keeps null.
				String kind = reader.getAttribute("it");

				if (null != kind)
					mKind = kind;

				String description = reader.getAttribute("de");

				if (null != description)
					mDescription = description;

				String value = reader.getValue();

				// Empty element text becomes null.
				mValue = 0 == value.length() ? null : value;
		}

		public EntityIdKind getKind() {
			if (mKind.equalsIgnoreCase("I")) return EntityIdKind.INTERNAL;
			if (mKind.equalsIgnoreCase("E")) return EntityIdKind.EXTERNAL;
			if (mKind.equalsIgnoreCase("C")) return EntityIdKind.CLASSIFICATION_CODE;
			if (mKind.equalsIgnoreCase("N")) return EntityIdKind.NONE;

			throw new IllegalArgumentException("Invalid entity identifier kind.");
		}

		/**
		 * Inverse of getKind; a null value fails in the switch.
		 */
		public void setKind(EntityIdKind value) {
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

	/**
	 * A category value and the number of entities that fall into it.
	 */
	static class EntityCategory implements IConvertible {
		public long mCount;
		public String mValue;

		/**
		 * Constructs an empty category.
		 */
		public EntityCategory() {
			// newInstance uses this constructor before unmarshal fills the fields from co and the
			// element text.
			mCount = 0L;
			mValue = "";
		}

		/**
		 * Constructs a category with the specified value and count.
		 *
		 * @param category
		 *        The category value.
		 * @param count
		 *        The number of entities in the category.
		 */
		public EntityCategory(final String category, final long count) {
			// Fields are reset first and then set through the setters.
			mCount = 0L;
			mValue = "";

			setCount(count);
			setValue(category);
		}

		/**
		 * Constructs a copy of the specified category.
		 *
		 * @param copy
		 *        An entity category.
		 */
		public EntityCategory(final EntityCategory copy) {
			// Copies both fields; CollectionCreateRsp.getCategories hands out copies made here, so
			// callers cannot change the reply.
			mCount = copy.mCount;
			mValue = copy.mValue;
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			// Categories are only read.
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			// The count comes from the "co" attribute and the category value from the element
			// text. Only this reading direction is supported.
			// The count is parsed as a long, so it can exceed the int range.
			mCount = LongConverter.toLongValue(reader.getAttribute("co"));
			mValue = reader.getValue();
		}

		/**
		 * Gets or sets the number of entities in the category.
		 */
		public long getCount() {
			return mCount;
		}
		public void setCount(final long value) {
			mCount = value;
		}

		/**
		 * Gets or sets the category value.
		 */
		public String getValue() {
			return mValue;
		}
		public void setValue(final String value) {
			mValue = value;
		}
	}

	/**
	 * Report attached to several replies, among them commit, move, security class and status
	 * changes; it carries a format code and an encoded body.
	 */
	class Report implements IConvertible
	{
		/**
		 * The ordinal of each constant is its wire code: UNKNOWN is 0 and BASE64_ENCODED_UTF8_TEXT
		 * is 1, so the order of the constants must not change.
		 */
		enum Kind { UNKNOWN, BASE64_ENCODED_UTF8_TEXT };

		/**
		 * Holds the format code from the v attribute, compared against Kind ordinals by getFormat.
		 */
		public int mVersion;
		/**
		 * Encoded body from the element text; null when the element was empty.
		 */
		public String mValue;

		public Report()
		{
			// Starts as code 0, which getFormat maps to UNKNOWN.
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
				// Reports are only received.
				throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// v is parsed without a null check of its own; the body may be empty.
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			String value = reader.getValue();
			mValue = 0 == value.length() ? null : value;
		}

		/**
		 * Finds the Kind whose ordinal equals the stored code. Code 1 gives
		 * BASE64_ENCODED_UTF8_TEXT, while code 7 matches nothing and gives UNKNOWN rather than an
		 * exception.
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

		/**
		 * Decodes the body for display. A missing or empty body gives an empty string, a base64
		 * body is decoded to bytes and read as UTF-8, and an UNKNOWN format throws
		 * IllegalArgumentException even when a body is present.
		 */
		public String getBodyAsText()
		{
			if (null == mValue || 0 == mValue.length())
				return "";

			byte[] body;

			switch(getFormat())
			{
				case BASE64_ENCODED_UTF8_TEXT:
					body = Convert.base64ToBytes(mValue);
					try
					{
						// UTF-8 is a charset every Java platform must support, so the catch below
						// only satisfies the checked exception.
						return new String(body, "UTF-8");
					}
					catch (UnsupportedEncodingException e)
					{
						throw new RuntimeException(e);
					}
				default:
					throw new IllegalArgumentException("Invalid report format kind.");
			}
		}
	}

	/**
	 * Icon as read from an ic child of a directory entity: a content type and base64 data.
	 */
	class ReadDirectoryEntityIcon implements IConvertible
	{
		/**
		 * Content type from the mi attribute; null when absent.
		 */
		public String mContentType;
		/**
		 * Base64 text of the icon, read from the element text.
		 */
		public String mValue;

		public ReadDirectoryEntityIcon()
		{
			mContentType = null;
			// Empty text stands for no icon data until unmarshal runs.
			mValue = "";
		}

		/**
		 * Carries over the encoded value of a write icon; no content type is known on that side,
		 * so it stays null.
		 */
		public ReadDirectoryEntityIcon(WriteDirectoryEntityIcon data)
		{
			mContentType = null;
			mValue = data.mValue;
		}

		/**
		 * Copies both references; ReadDirectoryEntity's copy constructor uses this for its icon.
		 */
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
			// Only mi and the element text are read; the element has no children.
			mContentType = reader.getAttribute("mi");
			mValue = reader.getValue();
		}

		public String getContentType()
		{
			return mContentType;
		}

		/**
		 * Decodes mValue through Convert.base64ToBytes on every call; ReadDirectoryEntity.getIcon
		 * tests the result for null before building an Icon.
		 */
		public byte[] getData()
		{
			return Convert.base64ToBytes(mValue);
		}
	}

	/**
	 * Comment recorded in the audit trail: a message and optional parameters, written by many
	 * requests as an am child.
	 */
	class AuditTrailMessage implements IConvertible
	{
		/**
		 * Message text, written as the am attribute of the am element.
		 */
		public String mMessage;
		/**
		 * Parameters, or null when there are none; an empty list is never stored, so null is the
		 * only empty form.
		 */
		public String[] mParameters;

		public AuditTrailMessage()
		{
			// An empty message and no parameters.
			mMessage = "";
			mParameters = null;
		}

		public AuditTrailMessage(String message)
		{
			// Stored as given, unlike setMessage, which turns null into an empty string.
			mMessage = message;
			mParameters = null;
		}

		public AuditTrailMessage(String message, List<String> parameters)
		{
			mMessage = message;
			mParameters = null;
			// Goes through setParameters, which copies the list into a new array.
			setParameters(parameters);
		}

		/**
		 * Reads through the getters: getParameters returns a view of the source array, and
		 * setParameters copies it into a fresh one, so source and copy do not share an array.
		 * Every request that accepts an audit message stores such a copy.
		 */
		public AuditTrailMessage(AuditTrailMessage copy)
		{
			mMessage = copy.getMessage();
			mParameters = null;
			setParameters(copy.getParameters());
		}

		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			// The message attribute first, then each parameter as its own ap child, in list order.
			writer.addAttribute("am", mMessage);

			if (null != mParameters)
			{
				for (String parameter : mParameters)
				{
					writer.startNode("ap");
					// The parameter string is written as element text by XStream's own String
					// converter.
					context.convertAnother(parameter);
					writer.endNode();
				}
			}
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// Audit messages are only sent.
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		public String getMessage()
		{
			return mMessage;
		}

		public void setMessage(String value)
		{
			// Null becomes the empty string, so marshal always has a message to write.
			mMessage = null == value ? "" : value;
		}

		public List<String> getParameters()
		{
			// Arrays.asList returns a fixed-size view backed by the array: set on the list changes
			// this message, while add and remove throw UnsupportedOperationException.
			return null == mParameters ? null : Arrays.asList(mParameters);
		}

		public void setParameters(List<String> value)
		{
			// Null and empty lists both clear the parameters, so no ap children are written. For a
			// list of two strings the array holds the same two strings in the same order.
			mParameters = (null == value || 0 == value.size()) ? null : value.toArray(new String[value.size()]); 
		}
	}

	/**
	 * Directory user or group as read from a de element of a directory reply; the flag constants
	 * describe bits of the fl mask.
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

		/**
		 * Type code from dt: U for user, G for group, see getType.
		 */
		public String mType = "";
		public String mSubject = "";
		public String mFirstName = "";
		public String mLastName = "";
		public String mEmail = "";
		public String mDescription = "";
		/**
		 * Security class from the sc attribute.
		 */
		public int mSecurityClass = 0;
		/**
		 * Defaults to enabled, and keeps that value when the reply has no fl attribute.
		 */
		public long mFlags = FLAGS_ENABLED;
		/**
		 * Icon from an ic child, or null when none was sent.
		 */
		public ReadDirectoryEntityIcon mIcon = null;

		public ReadDirectoryEntity() {
		}

		/**
		 * Deep copy: the icon, if any, is copied as a new object; the strings are shared, being
		 * immutable.
		 */
		public ReadDirectoryEntity(ReadDirectoryEntity copy) {
			mType = copy.mType;
			mSubject = copy.mSubject;
			mFirstName = copy.mFirstName;
			mLastName = copy.mLastName;
			mEmail = copy.mEmail;
			mDescription = copy.mDescription;
			mSecurityClass = copy.mSecurityClass;
			mFlags = copy.mFlags;
			mIcon = (null == copy.mIcon) ? null : new ReadDirectoryEntityIcon(copy.mIcon);
		}

		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// Absent attributes give null here, replacing the empty-string defaults; sc is parsed
			// through UintConverter.toIntValue, which has no null check of its own.
			mType = reader.getAttribute("dt");
			mSubject = reader.getAttribute("dn");
			mFirstName = reader.getAttribute("df");
			mLastName = reader.getAttribute("dl");
			mEmail = reader.getAttribute("em");
			mDescription = reader.getAttribute("dd");
			mSecurityClass = UintConverter.toIntValue(reader.getAttribute("sc"));
			// fl is optional; without it the flags stay at FLAGS_ENABLED. When present the mask
			// replaces that default, for example 5 means enabled plus editable first name, and 0
			// clears the enabled bit too.
			String flags = reader.getAttribute("fl");
			if (null != flags) {
				mFlags = UlongConverter.toLongValue(flags);
			}
			// Only ic children are read; others are skipped, and a later ic replaces an earlier
			// one.
			while(reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if (nodeName.equals("ic")) {
					// Read with an explicit class, so the element name needs no alias.
					mIcon = (ReadDirectoryEntityIcon)context.convertAnother(this, ReadDirectoryEntityIcon.class);
				}
				reader.moveUp();
			}
		}

		/**
		 * U and G in any case map to USER and GROUP; anything else throws, and a missing dt, which
		 * leaves mType null, fails on the equalsIgnoreCase call.
		 */
		public DirectoryEntityType getType() {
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
		 * Returns an Icon only when an icon was read and its data decodes to a non-null array;
		 * otherwise null.
		 */
		public Icon getIcon() {
			return ((null != mIcon) && (null != mIcon.getData())) ? new Icon(mIcon) : null;
		}
	}

	/**
	 * Changes to a directory entity, sent as a de child of a directory write request. Null fields
	 * are left out of the element.
	 */
	static class WriteDirectoryEntity implements IConvertible {
		/**
		 * Subject written as dn; it names the entity to change.
		 */
		public String mSubject = "";
		/**
		 * Null means the attribute is omitted; the setters below never store null, so once called
		 * they always send the attribute, possibly empty.
		 */
		public String mFirstName = null;
		public String mLastName = null;
		public String mEmail = null;
		public String mDescription = null;
		public WriteDirectoryEntityIcon mIcon = null;

		public WriteDirectoryEntity() {
		}

		public WriteDirectoryEntity(String subject) {
			mSubject = subject;
			mFirstName = null;
			mLastName = null;
			mEmail = null;
			mDescription = null;
			mIcon = null;
		}

		/**
		 * Only non-null fields are written. For example, with only a last name set the element
		 * carries dn and dl and nothing else.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("dn", mSubject);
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
			// The icon goes into an ic child written by WriteDirectoryEntityIcon.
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

		public void setFirstName(String value) {
			// Null is turned into an empty string, so passing null sends an empty df rather than
			// omitting it.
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
		 * Same rule as ReadDirectoryEntity.getIcon: an Icon only when data is present.
		 */
		public Icon getIcon() {
			return ((null != mIcon) && (null != mIcon.getData())) ? new Icon(mIcon) : null;
		}

		/**
		 * Encodes the bytes as base64. Null or empty input still creates an icon, with a null
		 * value, which marshal writes as an empty ic element; this method cannot remove the icon
		 * from the request.
		 */
		public void setIconData(byte[] data) {
			String value = (null != data) && (0 != data.length) ? Convert.bytesToBase64(data) : null;
			mIcon = new WriteDirectoryEntityIcon(value);
		}
	}

	/**
	 * Kinds of system properties; ReadSystemProperty and WriteSystemProperty map them to the short
	 * codes of the ke attribute.
	 */
	static enum SystemPropertyKind {

		CLASSIFICATION_CODE,
		AUTO_CHILD_CLASSIFICATION_CODE,
		ARCHIVAL_INFORMATIONAL_PACKAGE,
		EVIDENCE_RECORD,
		REFERENCE,
		DRAFT_ID,
		DRAFT_CREATOR;
	}

	/**
	 * Description of an entity as read from an en element: type, template, timestamps, rights,
	 * flags, identifier, properties and accessible sub-entities, which are EntityInfo objects
	 * themselves. The id format is derived lazily from the identifier text when it is not set.
	 */
	static class EntityInfo implements IConvertible {
	
		 /**
		  * Used by newInstance; the arrays start empty rather than null so the getters and
		  * addReferenceId work before or without unmarshal.
		  */
		 public EntityInfo() {
		 mEntityType="";
		 mEntityId=new EntityId();
		 mIdType=null;
		 mIdEncoding=null;
		 mTemplateId="";
		 mCreated=null;
		 mModified=null;
		 mAccessed=null;
		 mEffectiveRights=0;
		 mFlags=0;
		 mQueryIndex=null;
		 mSequence=null;
		 mSubEntityCount=0;
		 mSystemProperties=new ReadSystemProperty[0];
		 mProperties=new ReadProperty[0];
		 mSubEntityTemplateIds=new String[0];
		 mAccessibleSubEntities=new EntityInfo[0];
		 }

		 /**
		  * Builds an entry locally. The id format comes from the identifier text through
		  * Entity.getIdFormat when an identifier is given, otherwise from the type and encoding
		  * arguments. setType runs last and throws for any entity type other than CLASS, FOLDER or
		  * DOCUMENT.
		  */
		 public EntityInfo(EntityType entityType,String entityInternalId,EntityIdType entityIdType,EntityIdEncoding entityIdEncoding,
				 String templateId,Calendar created,Calendar modified,Calendar accessed,long effectiveRights,long flags,long subEntityCount,
				 List<String> subEntityTemplateIds,Integer seq) {
		 mEntityId=new EntityId(EntityIdKind.INTERNAL,entityInternalId);
		 if (null!=entityInternalId) { 
			 Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(entityInternalId);
			 mIdType=p.getFirst();
			 mIdEncoding=p.getSecond();
		 }
		 else {
			 mIdType=entityIdType;
			 mIdEncoding=entityIdEncoding;
		 }
		 mTemplateId=templateId;
		 mCreated=created;
		 mModified=modified;
		 mAccessed=accessed;
		 mEffectiveRights=effectiveRights;
		 mFlags=flags;
		 mQueryIndex=null;
		 mSequence=seq;
		 mSubEntityCount=subEntityCount;
		 mSystemProperties=new ReadSystemProperty[0];
		 mProperties=new ReadProperty[0];
		 // A null or empty list gives an empty array.
		 mSubEntityTemplateIds=((null==subEntityTemplateIds||0==subEntityTemplateIds.size())?new String[0]:subEntityTemplateIds.toArray(new String[subEntityTemplateIds.size()]));
		 mAccessibleSubEntities=new EntityInfo[0];
		 setType(entityType);
		 }

		 /**
		  * Deep copy of the identifier, the system properties, the properties and the accessible
		  * sub-entities, the latter recursively; the Calendar objects are shared with the source.
		  */
		 public EntityInfo(EntityInfo source) {
		 mEntityType=source.mEntityType;
		 mEntityId=new EntityId(source.mEntityId);
		 mIdType=source.mIdType;
		 mIdEncoding=source.mIdEncoding;
		 mTemplateId=source.mTemplateId;
		 mCreated=source.mCreated;
		 mModified=source.mModified;
		 mAccessed=source.mAccessed;
		 mEffectiveRights=source.mEffectiveRights;
		 mFlags=source.mFlags;
		 mQueryIndex=source.mQueryIndex;
		 mSequence=source.mSequence;
		 mSubEntityCount=source.mSubEntityCount;
		 mSystemProperties=new ReadSystemProperty[(null==source.mSystemProperties)?0:source.mSystemProperties.length];
		 if (null!=source.mSystemProperties && 0<source.mSystemProperties.length) {
			 for (int i=0;i<source.mSystemProperties.length;i++) {
				 mSystemProperties[i]=new ReadSystemProperty(source.mSystemProperties[i]);
			 }
		 }		 
		 mProperties=new ReadProperty[(null==source.mProperties)?0:source.mProperties.length];
		 if (null!=source.mProperties && 0<source.mProperties.length) {
			 for (int i=0;i<source.mProperties.length;i++) {
				 mProperties[i]=new ReadProperty(source.mProperties[i]);
			 }
		 }		 
		 // clone copies the array; the strings in it are immutable.
		 mSubEntityTemplateIds=((null==source.mSubEntityTemplateIds || 0==source.mSubEntityTemplateIds.length)?new String[0]:source.mSubEntityTemplateIds.clone());
		 mAccessibleSubEntities=new EntityInfo[(null==source.mAccessibleSubEntities)?0:source.mAccessibleSubEntities.length];
		 if (null!=source.mAccessibleSubEntities && 0<source.mAccessibleSubEntities.length) {
			 for (int i=0;i<source.mAccessibleSubEntities.length;i++) {
				 mAccessibleSubEntities[i]=new EntityInfo(source.mAccessibleSubEntities[i]);
			 }
		 }		 
		 }

		 public void marshal(HierarchicalStreamWriter writer,MarshallingContext context) {
			 throw new UnsupportedOperationException("Serialization is not supported.");
		 }

		 /**
		  * Reads attributes first, then walks the children. er, cc and fl are parsed without a
		  * null check of their own, the timestamps accept absence, and ix and se become null when
		  * missing.
		  */
		 public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) { 
		 mEntityType=reader.getAttribute("et");
		 mTemplateId=reader.getAttribute("te");
		 mCreated=CalendarConverter.toCalendar(reader.getAttribute("cr")); 
		 mModified=CalendarConverter.toCalendar(reader.getAttribute("up")); 
		 mAccessed=CalendarConverter.toCalendar(reader.getAttribute("ac")); 
		 mEffectiveRights=UlongConverter.toLongValue(reader.getAttribute("er")); 
		 mSubEntityCount=UlongConverter.toLongValue(reader.getAttribute("cc")); 
		 mFlags=UlongConverter.toLongValue(reader.getAttribute("fl")); 
		 String queryIndexString=reader.getAttribute("ix");
		 // ix is parsed signed; se, just below, unsigned.
		 mQueryIndex=(null==queryIndexString)?(Long)null:Long.valueOf(LongConverter.toLongValue(queryIndexString)); 
		 String sequenceString=reader.getAttribute("se"); 
		 mSequence=(null!=sequenceString)?Integer.valueOf(UintConverter.toIntValue(sequenceString)):(Integer)null; 
		 List<ReadSystemProperty> systemProperties=new ArrayList<ReadSystemProperty>();
		 List<ReadProperty> properties=new ArrayList<ReadProperty>(); 
		 List<String> subEntityTemplateIds=new ArrayList<String>(); 
		 List<EntityInfo> allSubEntities=new ArrayList<EntityInfo>(); 
		 List<EntityInfo> accessibleSubEntities=new ArrayList<EntityInfo>(); 
		 // Children are dispatched by name: id replaces the identifier, ep and pr are collected,
		 // te contributes its element text as a template id, and en is read recursively as another
		 // EntityInfo. Unknown names are skipped.
		 while ( reader.hasMoreChildren() ) { 
			 reader.moveDown(); 
			 String childNodeName=reader.getNodeName(); 
			 if(childNodeName.equals("id")) { 
				 mEntityId=(EntityId)(context.convertAnother(this, EntityId.class));
			 }

			 else if (childNodeName.equals("ep")) { 
				 systemProperties.add((ReadSystemProperty)(context.convertAnother(this, ReadSystemProperty.class)));
			 }

			 else if (childNodeName.equals("pr")) { 
				 properties.add((ReadProperty)(context.convertAnother(this, ReadProperty.class)));
			 }

			 else if (childNodeName.equals("te")) { 
				 subEntityTemplateIds.add(reader.getValue());
			 }

			 else if (childNodeName.equals("en")) { 
				 // Recursive read: the nested element goes through the same GenericConverter and
				 // this same method.
				 accessibleSubEntities.add((EntityInfo) context.convertAnother(this, EntityInfo.class)); 
			 }

			 reader.moveUp(); 
		 } 
		 // Lists become arrays; a reply without children of some kind leaves an empty array, never
		 // null.
		 mSystemProperties=systemProperties.toArray(new ReadSystemProperty[systemProperties.size()]); 
		 mProperties=properties.toArray(new ReadProperty[properties.size()]); 
		 mSubEntityTemplateIds=subEntityTemplateIds.toArray(new String[subEntityTemplateIds.size()]); 
		 mAccessibleSubEntities=accessibleSubEntities.toArray(new EntityInfo[accessibleSubEntities.size()]); 
		 }

		 /**
		  * C, F and D in any case give CLASS, FOLDER and DOCUMENT; anything else throws.
		  */
		 public EntityType getType() {
			  if (mEntityType.equalsIgnoreCase("C")) { return EntityType.CLASS; }
			  else if (mEntityType.equalsIgnoreCase("F")) { return EntityType.FOLDER; }
			  else if (mEntityType.equalsIgnoreCase("D")) { return EntityType.DOCUMENT; }
			  else { throw new IllegalArgumentException("Invalid entity type."); }
		 }

		 /**
		  * Private: only the constructor sets the type; ANY and other values throw.
		  */
		 private void setType(EntityType value) {
			  switch (value) {
			  case CLASS: { mEntityType="C"; break; }
			  case FOLDER: { mEntityType="F"; break; }
			  case DOCUMENT: { mEntityType="D"; break; }
			  default: { throw new IllegalArgumentException("Invalid entity type."); }
			  }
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

		 public Long getQueryIndex() {
			  return mQueryIndex;
		 }

		 public Integer getSequence() {
			  return mSequence;
		 }

		 public long subEntityCount() {
			  return mSubEntityCount;
		 }

		 /**
		  * Lazy: when no type is cached it is derived from the identifier through
		  * Entity.getIdFormat and cached together with the encoding. A missing identifier returns
		  * ID256 without caching anything, so a later identifier still gets analysed.
		  */
		 public EntityIdType getEntityIdType() {
			  if (null==mIdType) {
				  String id=mEntityId.getValue();
						  if (null==id) { return EntityIdType.ID256; }
				  Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(id);
						  mIdType=p.getFirst(); 
						  mIdEncoding=p.getSecond();
			  }
			  return mIdType; 
		 }

		 /**
		  * Counterpart of getEntityIdType, with BASE16 as the value when no identifier is known;
		  * either getter fills both cached fields.
		  */
		 public EntityIdEncoding getEntityIdEncoding() {
			 if (null==mIdEncoding) {
				  String id=mEntityId.getValue();
						  if (null==id) { return EntityIdEncoding.BASE16; }
				  Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(id);
						  mIdType=p.getFirst(); 
						  mIdEncoding=p.getSecond();
			  }
			  return mIdEncoding; 
		 }

		 public EntityId getEntityId() {
			  return mEntityId;
		 }

		 /**
		  * Stores a copy and recomputes the id format from its text at once, replacing any cached
		  * type and encoding.
		  */
		 public void setEntityId(EntityId value) {
			  mEntityId=new EntityId(value);
			  Pair<EntityIdType,EntityIdEncoding> p=Entity.getIdFormat(mEntityId.getValue());
			  mIdType=p.getFirst(); mIdEncoding=p.getSecond();
		 }

		 public int systemPropertyCount() {
			  return null==mSystemProperties?0:mSystemProperties.length;
		 }

		 /**
		  * A new list on each call holding the same objects as the array; changes to the list
		  * itself do not affect this entry, changes to its elements do.
		  */
		 public List<ReadSystemProperty> getSystemProperties() {
			  if (null==mSystemProperties || 0==mSystemProperties.length) { return new ArrayList<ReadSystemProperty>(); }
			  else {
				  List<ReadSystemProperty> result=new ArrayList<ReadSystemProperty>(mSystemProperties.length);
				  for (ReadSystemProperty e:mSystemProperties) { result.add(e); }
				  return result;
			  }
		 }

		 public int propertyCount() {
			  return null==mProperties?0:mProperties.length;
		 }

		 public List<ReadProperty> getProperties() {
			  if (null==mProperties || 0==mProperties.length) { return new ArrayList<ReadProperty>(); }
			  else {
				  List<ReadProperty> result=new ArrayList<ReadProperty>(mProperties.length);
				  for (ReadProperty e:mProperties) { result.add(e); }
				  return result;
			  }
		 }

		 public List<String> getSubEntityTemplateIds() {
			  // An empty result is a new ArrayList; a non-empty one is an Arrays.asList view
			  // backed by the internal array.
			  return null==mSubEntityTemplateIds || 0==mSubEntityTemplateIds.length?new ArrayList<String>():Arrays.asList(mSubEntityTemplateIds);
		 }

		 /**
		  * Appends a REFERENCE system property by copying the array into one that is one slot
		  * longer. With two system properties the new one lands at index 2. A null id is ignored.
		  */
		 public void addReferenceId(String referenceId) {
			  if (null==referenceId) { return; }
			  ReadSystemProperty[] tmp=new ReadSystemProperty[mSystemProperties.length+1];
			  System.arraycopy(mSystemProperties,0,tmp,0,mSystemProperties.length);
			  tmp[tmp.length-1]=new ReadSystemProperty(SystemPropertyKind.REFERENCE,referenceId);
			  mSystemProperties=tmp;
		 }

		 /**
		  * Collects the values of all REFERENCE entries in array order. getKind throws for an
		  * unknown ke code, so a single such entry makes this method throw.
		  */
		 public List<String> getReferenceIds() {
			  List<String> result=new ArrayList<String>();
			  if (null!=mSystemProperties && 0<mSystemProperties.length) {
			  for (ReadSystemProperty p:mSystemProperties) {
				  if (SystemPropertyKind.REFERENCE==p.getKind()) { result.add(p.getValue()); }
			  }
			  }
			  return result;
		 }

		 /**
		  * Zero when the array is null.
		  */
		 public int accessibleSubEntityCount() {
			  return null==mAccessibleSubEntities?0:mAccessibleSubEntities.length;
		 }

		 public List<EntityInfo> getAccessibleSubEntities() {
			  if (null==mAccessibleSubEntities || 0==mAccessibleSubEntities.length) { return new ArrayList<EntityInfo>(); }
			  else {
				  List<EntityInfo> result=new ArrayList<EntityInfo>(mAccessibleSubEntities.length);
				  for (EntityInfo e:mAccessibleSubEntities) { result.add(e); }
				  return result;
			  }
		 }
		/**
		 * Bits of mFlags; EntityOpenRsp and EntityCommitRsp declare the same values.
		 */
		static final long FLAGS_REVIEWED=1;
		static final long FLAGS_HAS_AIP=2;
		static final long FLAGS_IS_DRAFT=4;
	  /**
	   * Type code C, F or D from the et attribute.
	   */
	  public String mEntityType;
	  public EntityId mEntityId;
	  /**
	   * Cached id type; null until derived or set, see getEntityIdType.
	   */
	  public EntityIdType mIdType; 
	  public EntityIdEncoding mIdEncoding; 

	  public String mTemplateId;
	  public Calendar mCreated;
	  public Calendar mModified;
	  public Calendar mAccessed;
	  /**
	   * Query index from ix, or null when the reply had none.
	   */
	  public Long mQueryIndex;

	  /**
	   * Sequence from se, or null when absent.
	   */
	  public Integer mSequence;
	  public long mEffectiveRights;
	  public long mFlags;
	  public long mSubEntityCount;
	  public ReadSystemProperty[] mSystemProperties;
	  public ReadProperty[] mProperties;
	  public String[] mSubEntityTemplateIds;
	  public EntityInfo[] mAccessibleSubEntities;
	}

	/**
	 * Password change sent as a cp child of a directory write request, with the old and new
	 * password as ol and ne attributes.
	 */
	static class ChangePassword implements IConvertible {

		/**
		 * Leaves both passwords empty; only the other constructor checks its arguments.
		 */
		public ChangePassword() {
		mOldPassword="";
		mNewPassword="";
		}

		/**
		 * Both passwords must be non-null and non-empty; null is checked before emptiness, so a
		 * null argument never reaches length().
		 */
		public ChangePassword(String oldPassword,String newPassword) {
			if (null==oldPassword) { throw new NullPointerException("oldPassword is a null reference."); }
			if (null==newPassword) { throw new NullPointerException("newPassword is a null reference."); }
			if (0==oldPassword.length()) { throw new IllegalArgumentException("oldPassword is an empty string."); }
			if (0==newPassword.length()) { throw new IllegalArgumentException("newPassword is an empty string."); }
			mOldPassword=oldPassword;
			mNewPassword=newPassword;
		}

		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context) {
			writer.addAttribute("ol",mOldPassword);
			writer.addAttribute("ne",mNewPassword);
		}

		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) {
			// Password changes are only sent.
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

	public String getOldPassword() { return mOldPassword; }
	public String getNewPassword() { return mNewPassword; }

	public String mOldPassword;
	public String mNewPassword;
	}

	 /**
	  * Access control entry as read from an ae element.
	  */
	 static class ReadACLEntry implements IConvertible {

		 /**
		  * newInstance uses this; the optional Long fields stay null unless their attributes are
		  * present.
		  */
		 public ReadACLEntry() {
		 mInherited=false;
		 mSubjectType="";
		 mSubject="";
		 mValidFrom=null;
		 mValidTo=null;
		 mPropertyName=null;
		 mEffectiveRights=null;
		 mFlags=null;
		 mValue=0;
		 }

		 /**
		  * Local entry for a subject name and rights value; the subject type code stays empty,
		  * which getSubjectType reports as UNKNOWN.
		  */
		 public ReadACLEntry(String propertyName,String dn,long value) {
		 mInherited=false;
		 mSubjectType="";
		 mSubject=dn;
		 mValidFrom=null;
		 mValidTo=null;
		 mPropertyName=propertyName;
		 mEffectiveRights=null;
		 mFlags=null;
		 mValue=value;
		 }

		 /**
		  * Field by field copy; the Calendar objects are shared with the source.
		  */
		 public ReadACLEntry(ReadACLEntry source) {
		 mInherited=source.mInherited;
		 mSubjectType=source.mSubjectType;
		 mSubject=source.mSubject;
		 mValidFrom=source.mValidFrom;
		 mValidTo=source.mValidTo;
		 mPropertyName=source.mPropertyName;
		 mEffectiveRights=source.mEffectiveRights;
		 mFlags=source.mFlags;
		 mValue=source.mValue;
		 }

		 public void marshal(HierarchicalStreamWriter writer,MarshallingContext context) {
			 throw new UnsupportedOperationException("Serialization is not supported.");
		 }

		 public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context) { 
		 // Boolean.valueOf gives true only for the text true, ignoring case, and false for
		 // anything else including an absent attribute.
		 mInherited= (Boolean.valueOf(reader.getAttribute("ei"))); 
		 mSubjectType=reader.getAttribute("dt");
		 mSubject=reader.getAttribute("dn");
		 String validFromString=reader.getAttribute("tf");
		 // Validity bounds are optional; absent attributes give null.
		 mValidFrom=((null==validFromString)?(Calendar)null:CalendarConverter.toCalendar(validFromString));
		 String validToString=reader.getAttribute("tt");
		 mValidTo=((null==validToString)?(Calendar)null:CalendarConverter.toCalendar(validToString));
		 mPropertyName=reader.getAttribute("pn");
		 String effectiveRightsSting=reader.getAttribute("er"); 
		 // er and fl become null when absent, not zero, so callers can tell a missing value from
		 // an empty mask.
		 mEffectiveRights=(null==effectiveRightsSting)?(Long)null:Long.valueOf(UlongConverter.toLongValue(effectiveRightsSting));
		 String flagsSting=reader.getAttribute("fl"); 
		 mFlags=(null==flagsSting)?(Long)null:Long.valueOf(UlongConverter.toLongValue(flagsSting));
		 // The rights value is the element text, parsed unsigned.
		 mValue=UlongConverter.toLongValue(reader.getValue());
		 }

		 public boolean isInherited() {
			  return mInherited;
		 }

		 /**
		  * U and G both map to DIRECTORY_ENTITY and A to ATTRIBUTE; any other code gives UNKNOWN
		  * instead of throwing.
		  */
		 public ACLEntrySubjectType getSubjectType() {
			  if (mSubjectType.equalsIgnoreCase("U")) { return ACLEntrySubjectType.DIRECTORY_ENTITY; }
			  else if (mSubjectType.equalsIgnoreCase("G")) { return ACLEntrySubjectType.DIRECTORY_ENTITY; }
			  else if (mSubjectType.equalsIgnoreCase("A")) { return ACLEntrySubjectType.ATTRIBUTE; }
			  else { return ACLEntrySubjectType.UNKNOWN; }
		 }

		 public String getSubject() {
			  return mSubject;
		 }

		 public Calendar validFrom() {
			  return mValidFrom;
		 }

		 public Calendar validTo() {
			  return mValidTo;
		 }

		 public String getPropertyName() {
			  return mPropertyName;
		 }

		 public Long getEffectiveRights() {
			  return mEffectiveRights;
		 }

		 public Long getFlags() {
			  return mFlags;
		 }

		 public long getValue() {
			  return mValue;
		 }

	  /**
	   * Whether the entry is inherited, from ei.
	   */
	  public boolean mInherited;
	  public String mSubjectType;
	  public String mSubject;
	  public Calendar mValidFrom;
	  public Calendar mValidTo;
	  public String mPropertyName; 
	  public Long mEffectiveRights; 
	  public Long mFlags; 
	  /**
	   * Rights value from the element text.
	   */
	  public long mValue;
	}

	/**
	 * Access control entry to be written as an ae child of an entity write request. The
	 * constructors encode the scope into the high bits of the value, and setSubjectType with an
	 * ACLEntrySubjectType stores a context type code in mFlags.
	 */
	public static class WriteACLEntry implements IConvertible
	{
		/**
		 * Context type codes stored in the mSectionContextType part of mFlags.
		 */
		static final int CT_DIRECTORY_ENTITY = 0;
		static final int CT_ATTRIBUTE = 1;
	
		/**
		 * Section of the flag word that holds the context type code, created from (1 << 4) - 1,
		 * which is 15.
		 */
		static final BitVector64.Section mSectionContextType = BitVector64.createSection((1 << 4) - 1);
	
		/**
		 * Kept locally only; marshal does not write it, so the server sees its effect solely
		 * through mFlags.
		 */
		private ACLEntrySubjectType mSubjectType;
		public String mSubject;
		/**
		 * Optional validity start, written as tf when set.
		 */
		public Calendar mValidFrom;
		public Calendar mValidTo;
		public String mPropertyName;
		/**
		 * Null means no fl attribute.
		 */
		public Long mFlags;
		/**
		 * Rights value including the scope bits, written as element text.
		 */
		public long mValue;
	
		public WriteACLEntry()
		{
			mSubjectType = ACLEntrySubjectType.UNKNOWN;
			mSubject = "";
			mValidFrom = null;
			mValidTo = null;
			mPropertyName = null;
			mFlags = null;
			mValue = 0;
		}
	
		/**
		 * Builds the value from scope and rights. The rights keep only their lowest 58 bits, then
		 * bit 63 is set for an explicit allow and bit 62 when a property name is given. For rights
		 * 0x13: allow without property gives 0x8000000000000013, allow with property
		 * 0xC000000000000013, deny with property 0x4000000000000013, deny without property 0x13.
		 * This overload maps the subject type without touching mFlags, so no fl attribute is
		 * written.
		 */
		public WriteACLEntry(String propertyName,DirectoryEntityType subjectType,String subject,ACLEntryScope scope,long rights,Calendar validFrom,Calendar validTo)
		{
			this.mSubject = subject;
	
			mValidFrom = validFrom;
			mValidTo = validTo;
	
			mPropertyName = propertyName;
			mFlags = null;
	
			// A scope other than the two explicit ones throws IllegalArgumentException, and a null
			// scope fails in the switch.
			switch(scope)
			{
				case EXPLICIT_ALLOW:
					rights = (((null == propertyName) ? 0x8000000000000000L : 0xC000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				case EXPLICIT_DENY:
					rights = (((null == propertyName) ? 0x0000000000000000L : 0x4000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				default:
					throw new IllegalArgumentException("Invalid ACL entry scope.");
			}
	
			mValue = rights;
	
			setSubjectType(subjectType);
		}
	
		/**
		 * Same value encoding as the other constructor, but this overload of setSubjectType always
		 * gives mFlags a value, so the fl attribute is written.
		 */
		public WriteACLEntry(String propertyName,ACLEntrySubjectType subjectType,String subject,ACLEntryScope scope,long rights,Calendar validFrom,Calendar validTo)
		{
			this.mSubject = subject;
	
			mValidFrom = validFrom;
			mValidTo = validTo;
	
			mPropertyName = propertyName;
			mFlags = null;
	
			switch(scope)
			{
				case EXPLICIT_ALLOW:
					rights = (((null == propertyName) ? 0x8000000000000000L : 0xC000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				case EXPLICIT_DENY:
					rights = (((null == propertyName) ? 0x0000000000000000L : 0x4000000000000000L) | (0x3ffffffffffffffL & rights));
					break;
	
				default:
					throw new IllegalArgumentException("Invalid ACL entry scope.");
			}
	
			mValue = rights;
	
			setSubjectType(subjectType);
		}
	
		/**
		 * Copies every field, the private subject type included; Calendar and Long objects are
		 * shared with the source.
		 */
		public WriteACLEntry(WriteACLEntry copy)
		{
			this.mSubjectType = copy.mSubjectType;
			this.mSubject = copy.mSubject;
	
			this.mValidFrom = copy.mValidFrom;
			this.mValidTo = copy.mValidTo;
	
			this.mPropertyName = copy.mPropertyName;
			this.mFlags = copy.mFlags;
	
			this.mValue = copy.mValue;
		}
	
		/**
		 * Writes dn, then tf, tt, pn and fl only when set, and the rights value as element text;
		 * all numbers go through the unsigned helpers.
		 */
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			writer.addAttribute("dn",mSubject);
			
			if (null != mValidFrom)
				writer.addAttribute("tf",CalendarConverter.toString(mValidFrom));
	
			if (null != mValidTo)
				writer.addAttribute("tt",CalendarConverter.toString(mValidTo));
	
			if (null != mPropertyName)
				writer.addAttribute("pn",mPropertyName);
	
			if (null != mFlags)
				writer.addAttribute("fl",UlongConverter.toString(mFlags.longValue()));
	
			writer.setValue(UlongConverter.toString(mValue));
		}
	
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{  
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	
		public ACLEntrySubjectType getSubjectType()
		{
			return mSubjectType;	
		}
	
		/**
		 * USER and GROUP become DIRECTORY_ENTITY, anything else UNKNOWN; mFlags is left as it is.
		 */
		public void setSubjectType(DirectoryEntityType value)
		{
			switch(value)
			{
				case USER:
				case GROUP:
					mSubjectType = ACLEntrySubjectType.DIRECTORY_ENTITY;
					break;
	
				default:
					mSubjectType = ACLEntrySubjectType.UNKNOWN;
					break;
			}
		}
	
		/**
		 * Rewrites only the context section of the flag word and keeps all other bits: it starts
		 * from mFlags, or 0 when null, writes the code and stores the result back. After this call
		 * mFlags is never null.
		 */
		public void setSubjectType(ACLEntrySubjectType value)
		{
			BitVector64 bits = new BitVector64((null == mFlags) ? 0 : mFlags);
	
			switch(value)
			{
				case DIRECTORY_ENTITY:
					bits.setValue(mSectionContextType,CT_DIRECTORY_ENTITY);
					mSubjectType = ACLEntrySubjectType.DIRECTORY_ENTITY;	
					break;	
	
				case ATTRIBUTE:
					bits.setValue(mSectionContextType,CT_ATTRIBUTE);
					mSubjectType = ACLEntrySubjectType.ATTRIBUTE;
					break;

				// UNKNOWN is recorded locally, but the directory-entity code is what goes on the
				// wire.
				default:
					bits.setValue(mSectionContextType,CT_DIRECTORY_ENTITY);
					mSubjectType = ACLEntrySubjectType.UNKNOWN;
					break;
			}
	
			mFlags = bits.getData();
		}
	
		public String getSubject()
		{
			return mSubject;	
		}
	
		public void setSubject(String value)
		{
			mSubject = value;
		}
	
		public Calendar validFrom()
		{
			 return mValidFrom;
		}
	
		public void setValidFrom(Calendar value)
		{
			mValidFrom = value;
		}
	
		public Calendar validTo()
		{
			return mValidTo;
		}
	
		public void setValidTo(Calendar value)
		{
			mValidTo = value; 
		}
	
		public String getPropertyName()
		{
			return mPropertyName;	
		}
	
		public void setPropertyName(String value)
		{
			mPropertyName = value;
		}
	
		public long getValue()
		{
			return mValue;	
		}
	
		public void setValue(long value)
		{
			mValue = value;
		}
	
		public Long getFlags()
		{
			return mFlags;	
		}
	
		/**
		 * Replaces the whole flag word; a later setSubjectType call rewrites its context section
		 * again.
		 */
		public void setFlags(Long value)
		{
			mFlags = value;
		}
	}

	/**
	 * Defines a file value management action.
	 * 
	 * <ul>
	 * <li> NONE - No action specified.
	 * <li> MOVE - Move files to target property.
	 * <li> CLONE - Copy files to target property.
	 * <li> DETACH - Detach files.
	 * <li> INDEX - Queue for fulltext index.
	 * <li> CONVERT - Queue for format conversion.
	 * </ul>
	 */
	static enum FileValueAction
	{
		/**
		 * No action specified.
		 * 
		 */
		NONE,

		/**
		 * Move files to the target property.
		 * 
		 */
		MOVE,

		/**
		 * Copy files to the target property.
		 * 
		 */
		CLONE,

		/**
		 * Detach files.
		 * 
		 */
		DETACH,

		/**
		 * Queue the file for server side full text indexing.
		 * 
		 */
		INDEX,

		/**
		 * Queue the file for server side format conversion.
		 * 
		 */
		CONVERT
	}

	/**
	 * Property value as read from a pv element, together with local state that WriteProperty uses
	 * when deciding what to send back.
	 */
	public class ReadPropertyValue implements IConvertible
	{
		/**
		 * Bits of mRuntimeFlags from the rf attribute.
		 */
		static final int RUNTIME_FLAGS_INDEXED        = 0x00000001;
		static final int RUNTIME_FLAGS_SIGNED         = 0x00000002;

		public boolean mDescriptionDirty = false; //!< Indicates whether the field 'mDescription' contains a update candidate.
	
		/**
		 * Content type from mi.
		 */
		public String mContentType;
		public String mDescription;
		/**
		 * Committed size from si, null when absent; getSize turns null into -1.
		 */
		public Long mSize;
		/**
		 * Size of a not yet committed value, -1 when none; never read from XML, only set locally.
		 * WriteProperty.setValues sends it as si for binary and file properties.
		 */
		public long mUncommittedSize;
		public Calendar mCreated;
		public Calendar mModified;
		public Calendar mAccessed;
		/**
		 * Compression id from cx; null when the attribute is absent, -1 by default.
		 */
		public Integer mCompressionId;
		public int mRuntimeFlags;
		/**
		 * Parent value id from the vis attribute.
		 */
		public String mParentValueId;
		/**
		 * Value text, null when the element was empty; getValue turns null into an empty string.
		 */
		public String mValue;
	
		/**
		 * Starting state for newInstance and for the value-only constructor; unmarshal never
		 * touches mDescriptionDirty or mUncommittedSize, so values read from a reply keep false
		 * and -1.
		 */
		public ReadPropertyValue()
		{
			mContentType = null;
			mDescriptionDirty = false;
			mDescription = null;
			mSize = null;
			mUncommittedSize = -1;
			mCreated = null;
			mModified = null;
			mAccessed = null;
			mCompressionId = -1;
			mRuntimeFlags = 0;
			mParentValueId = null;
			mValue = null;
		}
	
		/**
		 * Full local construction; the runtime flags always start at 0.
		 */
		public ReadPropertyValue(String mime,String description,boolean descriptionDirty,Long size,long uclSize,Calendar created,Calendar modified,Calendar accessed,Integer cx,String vis,String value)
		{
			mContentType = mime;
			mDescriptionDirty = descriptionDirty;
			mDescription = description;
			mSize = size;
			mUncommittedSize = uclSize;
			mCreated = created;
			mModified = modified;
			mAccessed = accessed;
			mCompressionId = cx;
			mRuntimeFlags = 0;
			mParentValueId = vis;
			mValue = value;
		}
	
		public ReadPropertyValue(ReadPropertyValue copy)
		{
			mContentType = copy.mContentType;
			mDescriptionDirty = copy.mDescriptionDirty;
			mDescription = copy.mDescription;
			mSize = copy.mSize;
			mUncommittedSize = copy.mUncommittedSize;
			mCreated = copy.mCreated;
			mModified = copy.mModified;
			mAccessed = copy.mAccessed;
			mCompressionId = copy.mCompressionId;
			mRuntimeFlags = copy.mRuntimeFlags;
			mParentValueId = copy.mParentValueId;
			mValue = copy.mValue;
		}
	
		/**
		 * Copy in which only the uncommitted size is replaced.
		 */
		public ReadPropertyValue(ReadPropertyValue copy,long uclSize)
		{
			this(copy);
			mUncommittedSize = uclSize;
		}
	
		/**
		 * A plain value with every other field at its default.
		 */
		public ReadPropertyValue(String value)
		{
			this();
	
			mValue = value;
		}
	
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}
	
		/**
		 * Only the attributes present are applied; si is parsed signed, cx unsigned, rf signed and
		 * defaulting to 0, and the timestamps may be absent.
		 */
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			mContentType = reader.getAttribute("mi");
			mDescription = reader.getAttribute("de");

			String s;

			s = reader.getAttribute("si");
			mSize = (null == s) ? null : LongConverter.toLongValue(s);

			s = reader.getAttribute("cx");
			// Replaces the -1 default with null when cx is missing; getCompressionId maps both to
			// -1.
			mCompressionId = (null == s) ? null : UintConverter.toIntValue(s);  

			mCreated = CalendarConverter.toCalendar(reader.getAttribute("cr"));
			mModified = CalendarConverter.toCalendar(reader.getAttribute("up"));
			mAccessed = CalendarConverter.toCalendar(reader.getAttribute("ac"));

			s = reader.getAttribute("rf");
			mRuntimeFlags = (null == s) ? 0 : IntConverter.toIntValue(s);

			mParentValueId = reader.getAttribute("vis");

			s = reader.getValue();
			// Empty text is stored as null.
			mValue = (0 == s.length()) ? null : s;
		}
	
		public String getContentType()
		{
			 return mContentType;	
		}
	
		public boolean isDescriptionDirty()
		{
			return mDescriptionDirty;	
		}
	
		public String getDescription()
		{
			return mDescription;	
		}
	
		public long getSize()
		{
			// -1 stands for an unknown size.
			return (null == mSize) ? -1 : mSize;	
		}
	
		public long getUncommittedSize()
		{
			return mUncommittedSize;	
		}
	
		/**
		 * -1 both for the default and for a missing cx attribute.
		 */
		public int getCompressionId()
		{
			return (null == mCompressionId) ? -1 : mCompressionId;	
		}
	
		public Calendar created()
		{
			return mCreated;	
		}
	
		public Calendar modified()
		{
			return mModified;	
		}
	
		public Calendar accessed()
		{
			return mAccessed;	
		}
	
		public int getRuntimeFlags()
		{
			return mRuntimeFlags;	
		}
	
		public String getParentValueId()
		{
			return mParentValueId;	
		}
	
		public String getValue()
		{
			// Never returns null, which WriteProperty.setValues relies on when it copies values
			// into write values.
			return (null == mValue) ? "" : mValue;	
		}
	}

	/**
	 * Value to be written as a pv child of a WriteProperty: optional size and description
	 * attributes and the value text.
	 */
	public class WritePropertyValue implements IConvertible
	{
		/**
		 * Written as si when non-null, through the signed long formatter.
		 */
		public Long mSize;
		/**
		 * Written as de when non-null.
		 */
		public String mDescription;
		public String mValue;
	
		public WritePropertyValue()
		{
			mSize = null;
			mDescription = null;
			mValue = null;
		}
	
		public WritePropertyValue(Long size,String description,String value)
		{
			mSize = size;
			mDescription = description;
			mValue = value;
		}
	
		/**
		 * Omits both attributes when null; the value text is always written.
		 */
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			if (null != mSize)
				writer.addAttribute("si",LongConverter.toString(mSize.longValue()));

			if (null != mDescription)
				writer.addAttribute("de",mDescription);

			writer.setValue(mValue);
		}
	
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	
		public Long getSize()
		{
			return mSize;
		}
	
		public void setSize(Long value)
		{
			mSize = value;
		}
	
		public String getDescription()
		{
			return mDescription;
		}
	
		public void setDescription(String value)
		{
			mDescription = value;
		}
	
		public String getValue()
		{
			return mValue;
		}
	
		public void setValue(String value)
		{
			mValue = value;
		}
	}

	/**
	 * Property name with an optional list of values, written as a pr element. Read and collection
	 * requests use it with names only; the binary object requests add the file names as pv values.
	 */
	public class PropertyStub implements IConvertible
	{
		public String mName;
		/**
		 * Null means no pv children.
		 */
		public PropertyValueStub[] mValues;
	
		public PropertyStub()
		{
			mName = "";
			mValues = null;
		}
	
		/**
		 * Only a non-empty list creates the array; the stubs in it are the caller's objects, not
		 * copies.
		 */
		public PropertyStub(String name,List<PropertyValueStub> values)
		{
			mName = name;
			mValues = null;
	
			if ((null != values) && (0 < values.size()))
				mValues = values.toArray(new PropertyValueStub[values.size()]);
		}
	
		/**
		 * Deep copy: each value stub is copied.
		 */
		public PropertyStub(PropertyStub copy)
		{
			mName = copy.mName;
			mValues = null;
	
			if ((null != copy.mValues) && (0 < copy.mValues.length))
			{
				mValues = new PropertyValueStub[copy.mValues.length];
	
				for (int i = 0; i < copy.mValues.length; i++)
					mValues[i] = new PropertyValueStub(copy.mValues[i]);
			}
		}
	
		/**
		 * Writes pn and one pv child per value, each through PropertyValueStub.marshal.
		 */
		public void marshal(HierarchicalStreamWriter writer,MarshallingContext context)
		{
			writer.addAttribute("pn",mName);
	
			if (null != mValues)
			{
				for (PropertyValueStub value : mValues)
				{
					writer.startNode("pv");
	
					context.convertAnother(value);
	
					writer.endNode();
				}
			}
		}
	
		/**
		 * Only written.
		 */
		public void unmarshal(HierarchicalStreamReader reader,UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	
		public String getName()
		{
			 return mName;
		}
	
		/**
		 * Hands out copies of the stubs in a new list, empty when there are none.
		 */
		public List<PropertyValueStub> getValues()
		{
			List<PropertyValueStub> result;
	
			if ((null != mValues) && (0 != mValues.length))
			{
				result = new ArrayList<PropertyValueStub>(mValues.length);
	
				for (PropertyValueStub value : mValues)
					result.add(new PropertyValueStub(value));
			}
			else
			{
				result = new ArrayList<PropertyValueStub>();
			}
	
			return result;
		}
	}

	/**
	 * Property as read from a pr element: type code, names, flag mask, optional rights, runtime
	 * flags, committed value count and its values.
	 */
	static class ReadProperty implements IConvertible {
		/**
		 * Bits of mFlags, parsed from fl. The last three flags lie above bit 31 and need the long
		 * type.
		 */
		static final long FLAGS_PUBLIC = 0x00000001L;
		
		static final long FLAGS_MULTI_VALUE = 0x00000002L;
		
		static final long FLAGS_REQUIRED = 0x00000004L;
		
		static final long FLAGS_READ_ONLY = 0x00000008L;
		
		static final long FLAGS_INHERITED = 0x00000010L;
		
		static final long FLAGS_APPEND_ONLY = 0x00000020L;
		
		static final long FLAGS_INCLUDED_IN_AIP = 0x00000040L;
		
		static final long FLAGS_NON_EMPTY = 0x00000080L;
		
		/**
		 * Combined with FLAGS_READ_ONLY by getReadOnlyKind.
		 */
		static final long FLAGS_READ_ONLY_EX = 0x00000100L;
		
		static final long FLAGS_SEARCHABLE = 0x100000000L;
		
		static final long FLAGS_UNIQUE = 0x200000000L;
		
		static final long FLAGS_PICK_LIST = 0x400000000L;

		/**
		 * Bit of mRuntimeFlags.
		 */
		static final int RUNTIME_FLAGS_VALUES_INHERITED = 0x00000001;

		/**
		 * Values of the two-bit code that getReadOnlyKind builds from FLAGS_READ_ONLY_EX and
		 * FLAGS_READ_ONLY.
		 */
		static final int READ_ONLY_DISABLED = 0;
		
		static final int READ_ONLY_AFTER_CREATE = 1;
		
		static final int READ_ONLY_AFTER_CHECK_IN = 2;
		
		static final int READ_ONLY_ALWAYS = 3;

		/**
		 * Property type code from pt; getType turns it into a PropertyType.
		 */
		public int mType;

		public String mName;

		public String mDescription;

		/**
		 * Display label from na.
		 */
		public String mLabel;

		public long mFlags;

		public Long mEffectiveRights;

		/**
		 * Null when the reply had no rf attribute.
		 */
		public Integer mRuntimeFlags;

		/**
		 * Cached result of getReadOnlyKind, computed on first use.
		 */
		private PropertyReadOnlyKind mReadOnlyKind;

		/**
		 * Committed value count from cv, null when absent; WriteProperty uses it to skip values
		 * already committed.
		 */
		public Short mCommittedValueCount;

		/**
		 * Values from the pv children.
		 */
		public ReadPropertyValue[] mValues;

		/**
		 * Starting state for newInstance; mFlags stays 0 and the value array is empty rather than
		 * null.
		 */
		public ReadProperty() {
			mType = PropertyType.UNKNOWN.ordinal();
			mName = "";
			mDescription = "";
			mLabel = "";
			mEffectiveRights = null;
			mRuntimeFlags = null;
			mReadOnlyKind = null;
			mCommittedValueCount = null;
			mValues = new ReadPropertyValue[0];
		}

		/**
		 * Deep copy of the values; the cached read-only kind is copied too.
		 */
		public ReadProperty(ReadProperty copy) {
			mType = copy.mType;
			mName = copy.mName;
			mDescription = copy.mDescription;
			mLabel = copy.mLabel;
			mFlags = copy.mFlags;
			mEffectiveRights = copy.mEffectiveRights;
			mRuntimeFlags = copy.mRuntimeFlags;
			mReadOnlyKind = copy.mReadOnlyKind;
			mCommittedValueCount = copy.mCommittedValueCount;
			mValues = new ReadPropertyValue[(null == copy.mValues)?(0):(copy.mValues.length)];
			if ((null != copy.mValues) && (0 < copy.mValues.length)) {
				for (int i = 0; i < copy.mValues.length; i++) {
					mValues[i] = new ReadPropertyValue(copy.mValues[i]);
				}
			}
		}

		/**
		 * Local construction with no values; the read-only kind is left to be computed from the
		 * flags.
		 */
		public ReadProperty(PropertyType type, String name, String description, String label,
				long flags, Long effectiveRights, Integer runtimeFlags, Short committedValueCount) {
			mType = type.value();
			mName = name;
			mDescription = description;
			mLabel = label;
			mFlags = flags;
			mEffectiveRights = effectiveRights;
			mRuntimeFlags = runtimeFlags;
			mReadOnlyKind = null;
			mCommittedValueCount = committedValueCount;
			mValues = new ReadPropertyValue[0];
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// pn, de and na may be absent; pt and fl are parsed without a null check of their own;
			// er, rf and cv are optional and stay null when missing.
			mName = reader.getAttribute("pn");
			mType = UintConverter.toIntValue(reader.getAttribute("pt"));
			mDescription = reader.getAttribute("de");
			mLabel = reader.getAttribute("na");
			mFlags = UlongConverter.toLongValue(reader.getAttribute("fl"));
			String effectiveRights = reader.getAttribute("er");
			mEffectiveRights = (null == effectiveRights) ? (null) : (Long.valueOf(UlongConverter.toLongValue(effectiveRights))); 
			String runtimeFlags = reader.getAttribute("rf");
			mRuntimeFlags = (null == runtimeFlags) ? (null) : (Integer.valueOf(UintConverter.toIntValue(runtimeFlags)));
			String committedValueCount = reader.getAttribute("cv");
			// cv is parsed as an unsigned short.
			mCommittedValueCount = (null == committedValueCount) ? (null) : (Short.valueOf(UshortConverter.toShortValue(committedValueCount)));
			List<ReadPropertyValue> values = new ArrayList<ReadPropertyValue>();
			// Only pv children are read, in order; other elements are skipped.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if (nodeName.equals("pv")) {
					values.add((ReadPropertyValue) context.convertAnother(this, ReadPropertyValue.class));
				}
				reader.moveUp();
			}
			mValues = values.toArray(new ReadPropertyValue[values.size()]);
		}
		
		public PropertyType getType() {
			return PropertyType.valueOf(mType);
		}
		
		public String getName() {
			return mName;
		}
		
		public String getDescription() {
			return mDescription;
		}
		
		public String getLabel() {
			return mLabel;
		}
		
		public long getFlags() {
			return mFlags;
		}
		
		public Long getEffectiveRights() {
			return mEffectiveRights;
		}
		
		public Integer getRuntimeFlags() {
			return mRuntimeFlags;
		}
		
		/**
		 * Builds a code from two flags, FLAGS_READ_ONLY_EX as bit 1 and FLAGS_READ_ONLY as bit 0:
		 * only READ_ONLY (0x8) gives 1, AFTER_CREATE; only READ_ONLY_EX (0x100) gives 2,
		 * AFTER_CHECK_IN; both give 3, ALWAYS; neither gives NEVER. The result is cached, so a
		 * later change to mFlags is not reflected.
		 */
		public PropertyReadOnlyKind getReadOnlyKind() {
			if (null == mReadOnlyKind) {
				boolean isReadOnly = (0 != (this.mFlags & FLAGS_READ_ONLY)); 
				boolean isReadOnlyEx = (0 != (this.mFlags & FLAGS_READ_ONLY_EX));
				switch (((isReadOnlyEx ? 1 : 0) << 1) | (isReadOnly ? 1 : 0)) {
				case READ_ONLY_ALWAYS:
					mReadOnlyKind = PropertyReadOnlyKind.ALWAYS;
					break;
				case READ_ONLY_AFTER_CREATE:
					mReadOnlyKind = PropertyReadOnlyKind.AFTER_CREATE;
					break;
				case READ_ONLY_AFTER_CHECK_IN:
					mReadOnlyKind = PropertyReadOnlyKind.AFTER_CHECK_IN;
					break;
				case READ_ONLY_DISABLED:
				default:
					mReadOnlyKind = PropertyReadOnlyKind.NEVER;
					break;
				}
			}
			return mReadOnlyKind;
		}

		public Short getCommittedValueCount() {
			return mCommittedValueCount;
		}

		/**
		 * The length is cast to short; a length above Short.MAX_VALUE would wrap.
		 */
		public short valueCount() {
			return (null == mValues) ? (0) : ((short) mValues.length);
		}

		/**
		 * Hands out copies of the values, so changes to the list or its elements leave this
		 * property untouched.
		 */
		public List<ReadPropertyValue> getValues() {
			if ((null == mValues) || (0 == mValues.length)) {
				return new ArrayList<ReadPropertyValue>();
			}
			List<ReadPropertyValue> result = new ArrayList<ReadPropertyValue>(mValues.length);
			for (ReadPropertyValue readPropertyValue : mValues) {
				result.add(new ReadPropertyValue(readPropertyValue));
			}
			return result;
		}
	}

	/**
	 * Options of a property write; BREAK_INHERITANCE maps to WRITABLE_FLAGS_BREAK_INHERITANCE in
	 * the fl attribute.
	 */
	static enum WritePropertyOptions {
		BREAK_INHERITANCE;
	}

	/**
	 * Property to be written as a pr child of an entity write request. It keeps the full value
	 * list in mValues and derives mWriteValues, the subset actually sent, through setValues.
	 */
	static class WriteProperty implements IConvertible {
		static final int RUNTIME_FLAGS_VALUES_INHERITED = 0x00000001;

		/**
		 * Codes of mWritableFlags, sent as fl.
		 */
		static final int WRITABLE_FLAGS_NONE = 0x00000000;
		
		static final int WRITABLE_FLAGS_BREAK_INHERITANCE = 0x00000001;

		public int mType;

		public String mName;

		public long mFlags;

		public int mRuntimeFlags;

		/**
		 * Null means no fl attribute at all.
		 */
		public Integer mWritableFlags;

		/**
		 * Taken from the source property; it has no setter.
		 */
		private PropertyReadOnlyKind mReadOnlyKind;

		/**
		 * First: whether the server reported a committed count; second: that count, or the number
		 * of values when none was reported. setValues skips committed values only when first is
		 * true.
		 */
		public Pair<Boolean, Short> mCommittedValueCount;

		/**
		 * Every value of the property, committed or not.
		 */
		public List<ReadPropertyValue> mValues;
		
		/**
		 * Values sent by marshal, rebuilt by setValues.
		 */
		public WritePropertyValue[] mWriteValues;

		/**
		 * No values and no committed count, so every value set later is sent.
		 */
		public WriteProperty() {
			mType = PropertyType.UNKNOWN.value();
			mName = "";
			mFlags = 0;
			mRuntimeFlags = 0;
			mWritableFlags = null;
			mReadOnlyKind = PropertyReadOnlyKind.NEVER;
			mCommittedValueCount = new Pair<Boolean, Short>(Boolean.FALSE, Short.valueOf((short) 0));
			mValues = new ArrayList<ReadPropertyValue>();
			mWriteValues = new WritePropertyValue[0];
		}

		/**
		 * Copies the scalar fields and shares the Pair object, then rebuilds both value lists from
		 * the source's full value list.
		 */
		public WriteProperty(WriteProperty copy) {
			mType = copy.mType;
			mName = copy.mName;
			mFlags = copy.mFlags;
			mRuntimeFlags = copy.mRuntimeFlags;
			mWritableFlags = copy.mWritableFlags;
			mReadOnlyKind = copy.mReadOnlyKind;
			mCommittedValueCount = copy.mCommittedValueCount;
			mValues = new ArrayList<ReadPropertyValue>();
			mWriteValues = new WritePropertyValue[0];
			this.setValues(copy.mValues);
		}

		/**
		 * Prepares a write based on a property read earlier. When the reply carried cv, the pair
		 * becomes (true, cv) and setValues skips the first cv values; otherwise it is (false,
		 * number of values) and every value is sent. For five values and cv 3 only values 3 and 4
		 * are written.
		 */
		public WriteProperty(ReadProperty readProperty) {
			mType = readProperty.mType;
			mName = readProperty.mName;
			mFlags = readProperty.mFlags;
			Integer runtimeFlags = readProperty.getRuntimeFlags();
			mRuntimeFlags = ((null == runtimeFlags) ? (0) : (runtimeFlags.intValue()));
			mWritableFlags = null;
			mReadOnlyKind = readProperty.getReadOnlyKind();
			Short committedValueCount = readProperty.getCommittedValueCount();
			mCommittedValueCount = new Pair<Boolean, Short>(Boolean.valueOf(null != committedValueCount),
					Short.valueOf(((null != committedValueCount) ? (committedValueCount.shortValue()) : (readProperty.valueCount()))));
			mValues = new ArrayList<ReadPropertyValue>();
			mWriteValues = new WritePropertyValue[0];
			this.setValues(Arrays.asList((null == readProperty.mValues) ? (new ReadPropertyValue[0]) : (readProperty.mValues)));
		}

		/**
		 * Writes pt and pn, fl only when options were set, and one pv child per write value;
		 * mFlags and mRuntimeFlags are local and not sent.
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("pt", UintConverter.toString(mType));
			writer.addAttribute("pn", mName);
			if (null != mWritableFlags) {
				writer.addAttribute("fl", UintConverter.toString(mWritableFlags.intValue()));
			}
			for (WritePropertyValue writePropertyValue : mWriteValues) {
				writer.startNode("pv");
				context.convertAnother(writePropertyValue);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
		
		/**
		 * PropertyType.valueOf maps the stored code back to the enum.
		 */
		public PropertyType getType() {
			return PropertyType.valueOf(mType);
		}
		
		/**
		 * Stores the code from value(); setValues consults getType to decide which attributes a
		 * value gets, so the type must be set before the values.
		 */
		public void setType(PropertyType value) {
			mType = value.value();
		}
		
		public String getName() {
			return mName;
		}
		
		public void setName(String value) {
			mName = value;
		}
		
		public long getFlags() {
			return mFlags;
		}
		
		public int getRuntimeFlags() {
			return mRuntimeFlags;
		}
		
		public void setRuntimeFlags(int value) {
			mRuntimeFlags = value;
		}
		
		/**
		 * Decodes mWritableFlags; null gives an empty set.
		 */
		public Set<WritePropertyOptions> getOptions() {
			Set<WritePropertyOptions> result = EnumSet.noneOf(WritePropertyOptions.class);
			if ((null != mWritableFlags) && 
					(WRITABLE_FLAGS_BREAK_INHERITANCE == (WRITABLE_FLAGS_BREAK_INHERITANCE & ((int) mWritableFlags)))) {
				result.add(WritePropertyOptions.BREAK_INHERITANCE);
			}
			return result;
		}
		
		/**
		 * A null or empty set clears the flags so no fl attribute is written. BREAK_INHERITANCE is
		 * the only option, so any non-empty set ends with the flags at 1.
		 */
		public void setOptions(Set<WritePropertyOptions> value) {
			if ((null == value) || (0 >= value.size())) {
				mWritableFlags = null;
				return;
			}
			mWritableFlags = WRITABLE_FLAGS_NONE;
			if (value.contains(WritePropertyOptions.BREAK_INHERITANCE)) {
				mWritableFlags |= WRITABLE_FLAGS_BREAK_INHERITANCE;
			}
		}
		
		public PropertyReadOnlyKind getReadOnlyKind() {
			return mReadOnlyKind;
		}
		
		/**
		 * Synchronized like the value methods, though it reads only the pair.
		 */
		public synchronized int committedValueCount() {
			return mCommittedValueCount.getSecond().shortValue();
		}
		
		public int valueCount() {
			// Locks this object, as getValues and setValues do, so a count is never taken halfway
			// through a rebuild.
			synchronized (this) {
				return mValues.size();
			}
		}

		/**
		 * Copies each value under the lock.
		 */
		List<ReadPropertyValue> getValues() {
			List<ReadPropertyValue> result;
			synchronized (this) {
				result = new ArrayList<ReadPropertyValue>(mValues.size());
				for (ReadPropertyValue readPropertyValue : mValues) {
					result.add(new ReadPropertyValue(readPropertyValue));
				}
			}
			return result;
		}
		
		/**
		 * Rebuilds mValues and mWriteValues under the lock. Value i is sent when no committed
		 * count is known or i is at least that count. Its size goes out only for BINARY and FILE
		 * properties with an uncommitted size other than -1, its description only for FILE
		 * properties whose description is marked dirty. A FILE value with uncommitted size 1024
		 * and a dirty description becomes a pv with si, de and text; a STRING value becomes a pv
		 * with text only.
		 */
		void setValues(List<ReadPropertyValue> value) {
			synchronized (this) {
				mValues.clear();
				ArrayList<WritePropertyValue> writeValues = new ArrayList<WritePropertyValue>();
				if ((null != value) && 0 < value.size()) {
					for (int i = 0; i < value.size(); i += 1) {
						ReadPropertyValue readPropertyValue = value.get(i);
						// Each value is stored as a copy.
						mValues.add(new ReadPropertyValue(readPropertyValue));
						if (!(mCommittedValueCount.getFirst().booleanValue()) ||
								(mCommittedValueCount.getSecond().shortValue() <= i)) {
							writeValues.add(new WritePropertyValue(((PropertyType.BINARY != this.getType()) && (PropertyType.FILE != this.getType()) || (-1 == readPropertyValue.getUncommittedSize())) ? (null) : (Long.valueOf(readPropertyValue.getUncommittedSize())),
									((PropertyType.FILE != this.getType()) || !readPropertyValue.isDescriptionDirty()) ? (null) : (readPropertyValue.getDescription()), readPropertyValue.getValue()));
						}
					}
				}
				// Skipped values stay in mValues but have no entry here.
				mWriteValues = writeValues.toArray(new WritePropertyValue[writeValues.size()]);
			}
		}
	}

	/**
	 * System property as read from an ep element: a kind code and a text value.
	 */
	static class ReadSystemProperty implements IConvertible {
		/**
		 * Kind code from ke, mapped by getKind.
		 */
		public String mKind;

		/**
		 * Element text, null when empty.
		 */
		public String mValue;

		public ReadSystemProperty() {
			mKind = null;
			mValue = null;
		}

		/**
		 * setKind throws for a null kind; each of the seven kinds has a code here.
		 */
		public ReadSystemProperty(SystemPropertyKind kind, String value) {
			mKind = null;
			mValue = null;
			this.setKind(kind);
			this.setValue(value);
		}

		public ReadSystemProperty(ReadSystemProperty copy) {
			mKind = copy.mKind;
			mValue = copy.mValue;
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// ke may be absent, which leaves the code null.
			mKind = reader.getAttribute("ke");
			String value = reader.getValue();
			mValue = (0 == value.length()) ? null : (value);
		}
		
		/**
		 * Codes match ignoring case; an unknown code throws, and a null code fails on the
		 * equalsIgnoreCase call.
		 */
		public SystemPropertyKind getKind() {
			if (mKind.equalsIgnoreCase("CC")) {
				return SystemPropertyKind.CLASSIFICATION_CODE;
			} else if (mKind.equalsIgnoreCase("AC")) {
				return SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE;
			} else if (mKind.equalsIgnoreCase("AI")) {
				return SystemPropertyKind.ARCHIVAL_INFORMATIONAL_PACKAGE;
			} else if (mKind.equalsIgnoreCase("ER")) {
				return SystemPropertyKind.EVIDENCE_RECORD;
			} else if (mKind.equalsIgnoreCase("RE")) {
				return SystemPropertyKind.REFERENCE;
			} else if (mKind.equalsIgnoreCase("PWC_ID")) {
				return SystemPropertyKind.DRAFT_ID;
			} else if (mKind.equalsIgnoreCase("PWC_CR")) {
				return SystemPropertyKind.DRAFT_CREATOR;
			}
			throw new IllegalArgumentException("Invalid system property kind.");
		}
		
		/**
		 * Inverse of getKind; EntityInfo.addReferenceId uses the REFERENCE case.
		 */
		public void setKind(SystemPropertyKind value) {
			switch (value) {
			case CLASSIFICATION_CODE:
				mKind = "CC";
				break;
			case AUTO_CHILD_CLASSIFICATION_CODE:
				mKind = "AC";
				break;
			case ARCHIVAL_INFORMATIONAL_PACKAGE:
				mKind = "AI";
				break;
			case EVIDENCE_RECORD:
				mKind = "ER";
				break;
			case REFERENCE:
				mKind = "RE";
				break;
			case DRAFT_ID:
				mKind = "PWC_ID";
				break;
			case DRAFT_CREATOR:
				mKind = "PWC_CR";
				break;
			default:
				throw new IllegalArgumentException("Invalid system property kind.");
			}
		}
		
		public String getValue() {
			return mValue;
		}
		
		public void setValue(String value) {
			mValue = value;
		}
	}

	/**
	 * System property to be written as an ep child of an entity write request. Only the CC and AC
	 * kinds can be set on this side.
	 */
	static class WriteSystemProperty implements IConvertible {
		public String mKind;

		/**
		 * Null means no nil attribute; setNillable only ever stores TRUE or null.
		 */
		public Boolean mNillable;

		public String mValue;

		/**
		 * All fields null; setKind has to run before marshal can write a meaningful ke attribute.
		 */
		public WriteSystemProperty() {
			mKind = null;
			mNillable = null;
			mValue = null;
		}

		public WriteSystemProperty(SystemPropertyKind kind, String value) {
			mKind = null;
			mNillable = null;
			mValue = null;
			this.setKind(kind);
			this.setValue(value);
		}

		public WriteSystemProperty(WriteSystemProperty copy) {
			mKind = copy.mKind;
			mNillable = copy.mNillable;
			mValue = copy.mValue;
		}

		/**
		 * Writes ke, nil when set, and the value as element text.
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("ke", mKind);
			if (null != mNillable) {
				writer.addAttribute("nil", Boolean.toString(mNillable.booleanValue()));
			}
			writer.setValue(mValue);
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
		
		/**
		 * Only CC and AC are recognised here; any other code throws.
		 */
		public SystemPropertyKind getKind() {
			if (mKind.equalsIgnoreCase("CC")) {
				return SystemPropertyKind.CLASSIFICATION_CODE;
			} else if (mKind.equalsIgnoreCase("AC")) {
				return SystemPropertyKind.AUTO_CHILD_CLASSIFICATION_CODE;
			}
			throw new IllegalArgumentException("Invalid system property kind.");
		}
		
		/**
		 * Any kind other than CLASSIFICATION_CODE or AUTO_CHILD_CLASSIFICATION_CODE throws.
		 */
		public void setKind(SystemPropertyKind value) {
			switch (value) {
			case CLASSIFICATION_CODE:
				mKind = "CC";
				break;
			case AUTO_CHILD_CLASSIFICATION_CODE:
				mKind = "AC";
				break;
			default:
				throw new IllegalArgumentException("Invalid system property kind.");
			}
		}
		
		/**
		 * False when unset.
		 */
		public boolean isNillable() {
			return (null == mNillable) ? (false) : (mNillable.booleanValue());
		}
		
		public void setNillable(boolean value) {
			// False clears the attribute instead of writing nil as false.
			mNillable = (!value) ? (null) : (Boolean.TRUE);
		}
		
		public String getValue() {
			return mValue;
		}
		
		public void setValue(String value) {
			mValue = value;
		}
	}

	/**
	 * Template as read from a td element of a template info reply: identifiers, labels, flags,
	 * entity type and count, and the properties it defines.
	 */
	static class TemplateDescriptor implements IConvertible
	{
		public TemplateDescriptor()
		{
			// Object's constructor; every field then starts empty or zero.
			super();
			mId          = "";
			mDescription = "";
			mLabel       = "";
			mFlags       = 0L;
			mEntityType  = "";
			mEntityCount = 0L;

			mProperties = new ReadProperty[0];
		}


		/**
		 * Deep copy of the properties.
		 */
		public TemplateDescriptor(
				final TemplateDescriptor copy)
		{
			super();
			
			mId          = copy.mId;
			mDescription = copy.mDescription;
			mLabel       = copy.mLabel;
			mFlags       = copy.mFlags;
			mEntityType  = copy.mEntityType;
			mEntityCount = copy.mEntityCount;

			mProperties = new ReadProperty[null == copy.mProperties
					? 0
					: copy.mProperties.length];
			
			if ((null != copy.mProperties) && (0 < copy.mProperties.length)) {
				for (int i = 0; i < copy.mProperties.length; ++i) {
					mProperties[i] = new ReadProperty(
							copy.mProperties[i]);
				}
			}
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			// te holds the template id; fl and cc are parsed without a null check of their own,
			// the others may be absent.
			mId          = reader.getAttribute("te");
			mDescription = reader.getAttribute("de");
			mLabel       = reader.getAttribute("na");
			mFlags       = UlongConverter.toLongValue(reader.getAttribute("fl"));
			mEntityType  = reader.getAttribute("et");
			mEntityCount = UlongConverter.toLongValue(reader.getAttribute("cc"));

			final List<ReadProperty> properties = new ArrayList<ReadProperty>();

			// Only pr children are read, in order.
			while (reader.hasMoreChildren()) {
				reader.moveDown();

				final String nodeName = reader.getNodeName();
				if (nodeName.equals("pr")) {
					properties.add(
							(ReadProperty) context.convertAnother(this, ReadProperty.class));
				}

				reader.moveUp();
			}
			
			mProperties = properties.toArray(new ReadProperty[properties.size()]);
		}


		public String getId()
		{
			return mId;
		}


		public String getDescription()
		{
			return mDescription;
		}


		public String getLabel()
		{
			return mLabel;
		}


		public long getFlags()
		{
			return mFlags;
		}


		/**
		 * C, F, D and G map to CLASS, FOLDER, DOCUMENT and ANY; anything else throws.
		 */
		public EntityType getEntityType()
		{
			if (mEntityType.equalsIgnoreCase("C")) {
				return EntityType.CLASS;
			}
			else if (mEntityType.equalsIgnoreCase("F")) {
				return EntityType.FOLDER;
			}
			else if (mEntityType.equalsIgnoreCase("D")) {
				return EntityType.DOCUMENT;
			}
			else if (mEntityType.equalsIgnoreCase("G")) {
				return EntityType.ANY;
			}
			else {
				throw new IllegalArgumentException("Invalid entity type.");
			}
		}


		public long entityCount()
		{
			return mEntityCount;
		}


		/**
		 * A new list holding the same property objects, not copies.
		 */
		public List<ReadProperty> getProperties()
		{
			if ((null == mProperties) || (0 == mProperties.length)) {
				// Empty collection of properties.
				return new ArrayList<ReadProperty>();
			}

			final List<ReadProperty> result = new ArrayList<ReadProperty>(mProperties.length);

			for (final ReadProperty readProperty : mProperties) {
				result.add(readProperty);
			}

			return result;
		}


		public String              mId;
		public String              mDescription;
		public String              mLabel;
		public long                mFlags;
		public String              mEntityType;
		public long                mEntityCount;
		public ReadProperty[]      mProperties;
	};

	/**
	 * Sort key written as an so child of a collection create request: a property name and a
	 * direction code, A or D.
	 */
	static class CollectionSortKey implements IConvertible
	{
		public CollectionSortKey()
		{
			super();

			// Both fields start null; marshal writes whatever is set.
			mPropertyName = null;
			mDirection    = null;
		}


		/**
		 * The name is stored without the checks that setPropertyName applies; the direction goes
		 * through setDirection after a default of A, so a null direction fails in its switch.
		 */
		public CollectionSortKey(
				final String              propertyName,
				final EntityCollection.SortDirection direction)
		{
			super();

			mPropertyName = propertyName;
			mDirection    = "A";
			setDirection(direction);
		}


		public CollectionSortKey(
				final CollectionSortKey copy)
		{
			super();

			mPropertyName = copy.mPropertyName;
			mDirection    = copy.mDirection;
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			// Writes pn and di in that order.
			writer.addAttribute("pn", mPropertyName);
			writer.addAttribute("di", mDirection);
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}


		public String getPropertyName()
		{
			return mPropertyName;
		}


		/**
		 * Rejects null and empty names.
		 */
		public void setPropertyName(
				final String value)
		{
			if (null == value) {
				throw new NullPointerException("value is a null reference.");
			}

			if (0 == value.length()) {
				throw new IllegalArgumentException("value is an empty string.");
			}

			mPropertyName = value;
		}


		/**
		 * A and D in any case; anything else throws.
		 */
		public EntityCollection.SortDirection getDirection()
		{
			if (mDirection.equalsIgnoreCase("A")) {
				return EntityCollection.SortDirection.ASCENDING;
			}

			if (mDirection.equalsIgnoreCase("D")) {
				return EntityCollection.SortDirection.DESCENDING;
			}

			throw new IllegalArgumentException("Invalid sort direction.");
		}


		public void setDirection(
				final EntityCollection.SortDirection value)
		{
			switch(value) {
			case ASCENDING:
				mDirection = "A";
				break;

			case DESCENDING:
				mDirection = "D";
				break;

			default:
				throw new IllegalArgumentException("Invalid sort direction.");
			}
		}


		public String mPropertyName;
		public String mDirection;
	};

	/**
	 * Window of an open collection, written as an ec child of an entity info request: handle,
	 * start index, count and optional category.
	 */
	static class CollectionRead implements IConvertible
	{
		public CollectionRead()
		{
			super();
			// All zero and no category.
			mHandle     = 0L;
			mStartIndex = 0L;
			mCount      = 0;
			mCategory   = null;
		}


		public CollectionRead(
				final long   handle,
				final long   startIndex,
				final int    count,
				final String category)
		{
			super();

			mHandle     = handle;
			mStartIndex = startIndex;
			mCount      = count;
			mCategory   = category;
		}


		public CollectionRead(
				final CollectionRead copy)
		{
			super();

			mHandle     = copy.mHandle;
			mStartIndex = copy.mStartIndex;
			mCount      = copy.mCount;
			mCategory   = copy.mCategory;
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext context)
		{
			// The int count is widened to long and written through the same unsigned formatter as
			// the handle and the start index.
			writer.addAttribute("h", UlongConverter.toString(mHandle));
			writer.addAttribute("st", UlongConverter.toString(mStartIndex));
			writer.addAttribute("co", UlongConverter.toString(mCount));
			// cat is written only when a category is set.
			if (null != mCategory){
				writer.addAttribute("cat", mCategory);
			}
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}


		public long getHandle()
		{
			return mHandle;
		}


		public void setHandle(
				final long value)
		{
			mHandle = value;
		}


		public long getStartIndex()
		{
			return mStartIndex;
		}


		public void setStartIndex(
				final long value)
		{
			mStartIndex = value;
		}


		public int count()
		{
			return mCount;
		}


		public void setCount(
				final int value)
		{
			mCount = value;
		}


		public String getCategory()
		{
			return mCategory;
		}


		public void setCategory(
				final String value)
		{
			mCategory = value;
		}


		public long   mHandle;
		public long   mStartIndex;
		public int    mCount;
		public String mCategory;
	};

	/**
	 * Archive entry as read from an archive info reply.
	 */
	static class ArchiveDescriptor implements IConvertible
	{
		/**
		 * newInstance uses this before unmarshal.
		 */
		public ArchiveDescriptor()
		{
			super();
			mId   = 0;
			mName = null;
			mDescription = null;
		}


		public ArchiveDescriptor(
				final int    id,
				final String name,
				final String description)
		{
			super();
			mId          = id;
			mName        = name;
			mDescription = description;
		}


		public ArchiveDescriptor(
				final ArchiveDescriptor copy)
		{
			mId          = copy.mId;
			mName        = copy.mName;
			mDescription = copy.mDescription;
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			// ai is parsed unsigned without a null check of its own; na and de may be absent.
			mId          = UintConverter.toIntValue(reader.getAttribute("ai"));
			mName        = reader.getAttribute("na");
			mDescription = reader.getAttribute("de");
		}


		public int getId()
		{
			return mId;
		}


		public String getName()
		{
			return mName;
		}


		/**
		 * The setters reject null and empty strings, although unmarshal may leave both fields
		 * null.
		 */
		public void setName(
				final String value)
		{
			if (null == value) {
				throw new NullPointerException("value is a null reference.");
			}

			if (0 == value.length()) {
				throw new IllegalArgumentException("value is an empty string.");
			}

			mName = value;
		}


		public String getDescription()
		{
			return mDescription;
		}


		public void setDescription(
				final String value)
		{
			if (null == value) {
				throw new NullPointerException("value is a null reference.");
			}

			if (0 == value.length()) {
				throw new IllegalArgumentException("value is an empty string.");
			}

			mDescription = value;
		}

		public int    mId;
		public String mName;
		public String mDescription;
	};

	static class SessionInfo implements IConvertible
	{
		// Values defined for the Session capabilities ('ca' attribute).
		static final long CAPABILITY_AUDIT_QUERY         = 0x00_0000_0001L;
		/**
		 * Each constant is one bit of mCapabilities; getCapabilities tests them one by one.
		 */
		static final long CAPABILITY_IMPORT              = 0x00_0000_0002L;
		static final long CAPABILITY_CONTENT_MANAGEMENT  = 0x00_0000_0004L;
		static final long CAPABILITY_REPORTS             = 0x00_0000_0008L;
		/**
		 * Bit 34, beyond the int range.
		 */
		static final long CAPABILITY_DRAFT_MANAGEMENT    = 0x04_0000_0000L;

		/**
		 * Session data is only read.
		 */
		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			// ca and er are parsed unsigned without a null check of their own; the delimiters and
			// dn may be absent.
			mCapabilities      = UlongConverter.toLongValue(reader.getAttribute("ca"));
			mRootEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));
			mClassDelimiter    = reader.getAttribute("cd");
			mFolderDelimiter   = reader.getAttribute("fd");
			mDocumentDelimiter = reader.getAttribute("dd");
			mSubject           = reader.getAttribute("dn");
		}


		/**
		 * Each bit is tested on its own. For a mask of 0x5 the result holds AUDIT_QUERY and
		 * CONTENT_MANAGEMENT; CAPABILITY_IMPORT maps to IMPORT_EXPORT. Bits without a constant are
		 * ignored.
		 */
		public Set<IASessionCapabilities> getCapabilities()
		{
			final Set<IASessionCapabilities> capabilities = EnumSet.noneOf(IASessionCapabilities.class);
			if (CAPABILITY_AUDIT_QUERY == (mCapabilities & CAPABILITY_AUDIT_QUERY)) {
				capabilities.add(IASessionCapabilities.AUDIT_QUERY);
			}

			if (CAPABILITY_IMPORT == (mCapabilities & CAPABILITY_IMPORT)) {
				capabilities.add(IASessionCapabilities.IMPORT_EXPORT);
			}

			if (CAPABILITY_CONTENT_MANAGEMENT == (mCapabilities & CAPABILITY_CONTENT_MANAGEMENT)) {
				capabilities.add(IASessionCapabilities.CONTENT_MANAGEMENT);
			}

			if (CAPABILITY_REPORTS == (mCapabilities & CAPABILITY_REPORTS)) {
				capabilities.add(IASessionCapabilities.REPORTS);
			}

			if (CAPABILITY_DRAFT_MANAGEMENT == (mCapabilities & CAPABILITY_DRAFT_MANAGEMENT)) {
				capabilities.add(IASessionCapabilities.DRAFT_MANAGEMENT);
			}

			return capabilities;
		}


		public long getRootEffectiveRights()
		{
			return mRootEffectiveRights;
		}


		public String getClassDelimiter()
		{
			return mClassDelimiter;
		}


		public String getFolderDelimiter()
		{
			return mFolderDelimiter;
		}


		public String getDocumentDelimiter()
		{
			return mDocumentDelimiter;
		}


		public String getSubject()
		{
			return mSubject;
		}


		/**
		 * Capability bits from ca.
		 */
		public long   mCapabilities;
		/**
		 * Effective rights on the root, from er.
		 */
		public long   mRootEffectiveRights;
		public String mClassDelimiter;
		public String mFolderDelimiter;
		public String mDocumentDelimiter;
		public String mSubject;
	};

	/**
	 * Service description from an svc element of an authentication reply.
	 */
	static class ServiceInfo implements IConvertible
	{
		/**
		 * Version from vi, parsed unsigned.
		 */
		public long mVersion;
		/**
		 * Name taken from the msg attribute.
		 */
		public String mName;

		public ServiceInfo()
		{
			mVersion = 0L;
			mName = null;
		}

		// Copy-constructor.
		public ServiceInfo(final ServiceInfo serviceInfo)
		{
			mVersion = serviceInfo.mVersion;
			mName = serviceInfo.mName;
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			// vi is parsed without a null check of its own.
			mVersion = UlongConverter.toLongValue(reader.getAttribute("vi"));
			mName = reader.getAttribute("msg");
		}

		public long getVersion()
		{
			return mVersion;
		}

		public String getName()
		{
			return mName;
		}
	}

	// Enumeration of the retention access modes.
	// Access modes for retention entries.
	static enum RetentionAccess
	{
		/**
		 * EntityRetentionOpenReq writes these as RO, RW and R.
		 */
		OPEN_READ_ONLY,
		OPEN_READ_WRITE,
		READ
	}

	/**
	 * Retention entry as read from an erd element: scope, flag bits and the entity it applies to.
	 */
	static class ReadRetentionData implements IConvertible
	{
		// Values defined for the effective policy flag ('fl' attribute).
		static final long FLAGS_INHERITED = 0x00_0000_0001L;
		static final long FLAGS_EFFECTIVE = 0x00_0000_0002L;
		
		/**
		 * newInstance uses this; the entity id starts as an empty identifier of kind N.
		 */
		public ReadRetentionData()
		{
			mScope    = 0;
			mFlags    = 0L;
			mEntityId = new EntityId();
		}


		/**
		 * The entity id is copied.
		 */
		public ReadRetentionData(
				final int      scope,
				final long     flags,
				final EntityId entityId)
		{
			mScope    = scope;
			mFlags    = flags;
			mEntityId = new EntityId(entityId);
		}


		public ReadRetentionData(
				final ReadRetentionData copy)
		{
			mScope    = copy.mScope;
			mFlags    = copy.mFlags;
			mEntityId = new EntityId(copy.mEntityId);
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext       context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext     context)
		{
			// sc and fl are parsed without a null check of their own; an id child replaces the
			// default identifier, and a later one replaces it again.
			mScope    = UintConverter.toIntValue(reader.getAttribute("sc"));
			mFlags    = UlongConverter.toLongValue(reader.getAttribute("fl"));

			while (reader.hasMoreChildren()) {
				reader.moveDown();

				final String nodeName = reader.getNodeName();
				if (nodeName.equals("id")) {
					mEntityId = (EntityId) context.convertAnother(this, EntityId.class);
				}

				reader.moveUp();
			}
		}


		public int getScope()
		{
			return mScope;
		}


		public long getFlags()
		{
			return mFlags;
		}


		public EntityId getEntityId()
		{
			return mEntityId;
		}


		public int      mScope;
		public long     mFlags;
		public EntityId mEntityId;
	};

	// Operations for retention entries.
	static class WriteRetentionData implements IConvertible
	{
		/**
		 * Leaves the operation null; setOperation has to run before getOperation or marshal is
		 * used.
		 */
		public WriteRetentionData()
		{
			super();
			mOperation = null;
			mScope     = 0;
			mEntityId  = new EntityId();
		}


		/**
		 * Starts from U and then sets the requested operation; the entity id is copied.
		 */
		public WriteRetentionData(
				final RetentionEntryOperation operation,
				final int                     scope,
				final EntityId                entityId)
		{
			super();

			mOperation = "U";
			mScope     = scope;
			mEntityId  = new EntityId(entityId);

			setOperation(operation);
		}


		public WriteRetentionData(
				final WriteRetentionData copy)
		{
			super();
			mOperation = copy.mOperation;
			mScope     = copy.mScope;
			mEntityId  = new EntityId(copy.mEntityId);
		}


		@Override
		public void marshal(
				final HierarchicalStreamWriter writer,
				final MarshallingContext context)
		{

			// Writes op and sc, then always an id child with the entity.
			writer.addAttribute("op", mOperation);
			writer.addAttribute("sc", UintConverter.toString(mScope));

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}


		@Override
		public void unmarshal(
				final HierarchicalStreamReader reader,
				final UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}


		/**
		 * Looks only at the first character: A, R or U, case-sensitive.
		 */
		RetentionEntryOperation getOperation()
		{
			switch (mOperation.charAt(0)) {
			case 'A':
				return RetentionEntryOperation.ADD;

			case 'R':
				return RetentionEntryOperation.REMOVE;

			case 'U':
				return RetentionEntryOperation.UPDATE;

			default:
				throw new IllegalArgumentException("Invalid retention entry operation.");
			}
		}


		void setOperation(
				final RetentionEntryOperation value)
		{
			switch (value) {
			case ADD:
				mOperation = "A";
				break;

			case UPDATE:
				mOperation = "U";
				break;

			case REMOVE:
				mOperation = "R";
				break;

			default:
				throw new IllegalArgumentException("Invalid retention entry operation.");
			}
		}


		public int getScope()
		{
			return mScope;
		}


		public void setScope(
				final int value)
		{
			mScope = value;
		}


		/**
		 * Hands out a copy, so the stored identifier cannot be changed through it.
		 */
		public EntityId getEntityId()
		{
			return (null == mEntityId) ? null : new EntityId(mEntityId);
		}


		/**
		 * Stores a copy, or null.
		 */
		public void setEntityId(
				final EntityId value)
		{
			mEntityId = (null == value) ? null : new EntityId(value);
		}


		public String      mOperation;
		public int         mScope;
		public EntityId mEntityId;
	};

	/**
	 * Create request written as cr: entity type, template, optional id format, optional audit
	 * message and the parent identifier.
	 */
	static class EntityCreateReq implements IConvertible {

		/**
		 * Leaves the template null; the type and format fall back to the field defaults C and L16.
		 */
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
			// Order matters: the type and encoding setters each edit one part of
			// mParentEntityIdFormat, starting from L16. With ID192 and BASE64 the format goes L16,
			// S16, S64.
			mTemplateId = template;
			mParentId = new EntityId(parentIdKind, parentId);
			mAuditTrailMsg = null;
			setType(type);
			setParentIdType(parentIdType);
			setParentIdEncoding(parentIdEncoding);
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Writes v, id, et when a type is set, te, ie, then the optional am child and finally the
		 * parent as an id child.
		 */
		@Override
		public void marshal(
		  HierarchicalStreamWriter writer,
		  MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			if (null != mEntityType) {
				writer.addAttribute("et", mEntityType);
			}
			// te is written unconditionally.
			writer.addAttribute("te", mTemplateId);
			if (null != mParentEntityIdFormat) {
				writer.addAttribute("ie", mParentEntityIdFormat);
			}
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
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		/**
		 * Null when no type was set; otherwise C, F or D in any case.
		 */
		public EntityType getType() {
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

		/**
		 * Null clears the type so et is left out.
		 */
		public void setType(EntityType value) {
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

		/**
		 * First character of the format: L for ID256, S for ID192.
		 */
		public EntityIdType getParentIdType() {
			switch(mParentEntityIdFormat.charAt(0)) {
			  case 'L':
				  return EntityIdType.ID256;
			  case 'S':
				  return EntityIdType.ID192;
			  default:
				  throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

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

		/**
		 * Everything after the first character: 16, 64 or 85.
		 */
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
		 * Keeps the first character and replaces the rest.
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
		/**
		 * Version and id are fixed at 1 and 0 by their initialisers; neither has a setter.
		 */
		public int mId = 0;
		/**
		 * Entity type code, C by default.
		 */
		public String mEntityType = "C";
		public String mTemplateId;
		// first character is the identifier type, the rest its encoding
		public String mParentEntityIdFormat = "L16";
		/**
		 * Copied in by setAuditTrailMessage.
		 */
		public AuditTrailMessage mAuditTrailMsg;
		/**
		 * Parent entity, always written as the id child.
		 */
		public EntityId mParentId;
	}

	/**
	 * Reply to a create request, read from cr.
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
			// v, id, h and er are parsed without a null check of their own.
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
			mEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));

			// An id child is taken as the parent identifier; other children are skipped.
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
		/**
		 * Handle of the created entity, parsed unsigned.
		 */
		public long mHandle;
		public long mEffectiveRights;
		public EntityId mParentEntityId;
	}

	/**
	 * Open request written as op. It has no no-argument constructor and is never read.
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
			// The identifier, sequence and template are stored as given; mode, id format and audit
			// message go through their setters, which start from RO and L16.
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
			// Writes v, id and mo, then se, ie and te when set, then the optional am child and the
			// id child.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("mo", mMode);
			if (null != mSequence) {
				// The sequence is formatted with the same XmlConvert call the unsigned helpers
				// make.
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

		/**
		 * RO and RW in any case; anything else throws.
		 */
		public EntityAccess getMode() {
			EntityAccess value;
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

		/**
		 * Replaces the first character of the format, keeping the encoding.
		 */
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

		/**
		 * Replaces the encoding, keeping the first character.
		 */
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
		/**
		 * Mode code, RO by default.
		 */
		public String mMode = "RO";
		// first character is the identifier type, the rest its encoding
		public String mEntityIdFormat = "L16";
		/**
		 * Optional sequence, written as se.
		 */
		public Integer mSequence;
		public String mTemplate;
		public AuditTrailMessage mAuditTrailMsg;
		public EntityId mEntityId;
	}

	/**
	 * Reply to an open request, read from op: handle, metadata, the entity and parent identifiers
	 * and the sub-entity template ids.
	 */
	static class EntityOpenRsp implements IConvertible {

		/**
		 * Bits of mFlags, the same values EntityInfo uses.
		 */
		static final long FLAGS_REVIEWED = 0x00000001;
		static final long FLAGS_HAS_AIP = 0x00000002;
		static final long FLAGS_IS_DRAFT = 0x00000004;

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
			// v, id, h, er, fl and cc are parsed without a null check of their own; et and te may
			// be absent, and the timestamps and se are optional.
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
			mEntityType = reader.getAttribute("et");
			mTemplateId = reader.getAttribute("te");
			mCreated = CalendarConverter.toCalendar(reader.getAttribute("cr"));
			mModified = CalendarConverter.toCalendar(reader.getAttribute("up"));
			mAccessed = CalendarConverter.toCalendar(reader.getAttribute("ac"));
			mEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));
			mFlags = UlongConverter.toLongValue(reader.getAttribute("fl"));
			mSubEntityCount = UlongConverter.toLongValue(reader.getAttribute("cc"));
			String sequence = reader.getAttribute("se");
			mSequence = (null != sequence) ? Integer.valueOf(UintConverter.toIntValue(sequence)) : null;

			// id children are kept in order: the first is the opened entity, the second its
			// parent; te children contribute their text.
			ArrayList<EntityId> entityIds = new ArrayList<>();
			ArrayList<String> subEntityTemplateIds = new ArrayList<>();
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

			// An open reply without id children yields an empty array.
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

		/**
		 * C, F and D in any case; anything else throws, and a missing et fails on the
		 * equalsIgnoreCase call.
		 */
		public EntityType getType() {
			EntityType type;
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
		 * Falls back to a new empty identifier when the reply held none.
		 */
		public EntityId getEntityId() {
			return (1 > mEntityIds.length) ? new EntityId() : mEntityIds[0];
		}

		/**
		 * Null when the reply had fewer than two identifiers.
		 */
		public EntityId getParentEntityId() {
			return (2 > mEntityIds.length) ? null : mEntityIds[1];
		}

		/**
		 * An Arrays.asList view when non-empty.
		 */
		public List<String> getSubEntityTemplateIds() {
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
	 * Remove request written as rm: optional description and sequence, optional audit message, and
	 * the entity as an id child.
	 */
	static class EntityRemoveReq implements IConvertible {

		public EntityRemoveReq() {
			mAuditTrailMsg = null;
			mEntityId = new EntityId();
			mSequence = null;
			mDescription = null;
		}

		/**
		 * The audit message is copied by the setter and the identifier built from kind and text.
		 */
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
			// Writes v and id, then de and se when set, the optional am child and the id child.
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
	 * Reply to a remove request: only v and id.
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

	/**
	 * Represents the entity read request which contains property modifiers.
	 */
	static class EntityReadReq implements IConvertible
	{
		/**
		 * Bits of mSystemPropertyScope, sent as ep; SYSTEM_PROPERTY_SCOPE_ALL is 1 | 2 | 4 | 8 =
		 * 15.
		 */
		static final int SYSTEM_PROPERTY_SCOPE_NONE = 0;
		static final int SYSTEM_PROPERTY_SCOPE_BASICS = 1;
		static final int SYSTEM_PROPERTY_SCOPE_EVIDENCE = 2;
		static final int SYSTEM_PROPERTY_SCOPE_REFERENCES = 4;
		static final int SYSTEM_PROPERTY_SCOPE_DRAFT = 8;
		static final int SYSTEM_PROPERTY_SCOPE_ALL = SYSTEM_PROPERTY_SCOPE_BASICS |
				SYSTEM_PROPERTY_SCOPE_EVIDENCE | SYSTEM_PROPERTY_SCOPE_REFERENCES |
				SYSTEM_PROPERTY_SCOPE_DRAFT;

		/**
		 * Bits of mACLScope, sent as as; ACL_SCOPE_ALL is 1 | 2 | 4 = 7.
		 */
		static final int ACL_SCOPE_NONE = 0;
		static final int ACL_SCOPE_ENTITY = 1;
		static final int ACL_SCOPE_PROPERTY = 2;
		static final int ACL_SCOPE_EFFECTIVE_RIGHTS = 4;
		static final int ACL_SCOPE_ALL = ACL_SCOPE_ENTITY | ACL_SCOPE_PROPERTY |
				ACL_SCOPE_EFFECTIVE_RIGHTS;

		/**
		 * Version 1 form: both id formats stay null, so neither ie nor vie is written.
		 */
		public EntityReadReq(long handle, String impersonateUser,
							 Set<Entity.SystemPropertyScope> systemPropertyScope,
							 Entity.PropertyScope propertyScope, List<String> propertyNames,
							 Set<Entity.ACLScope> aclScope)
		{
			mVersion = 1;
			mId = 0;

			mHandle = handle;
			mImpersonateUser = impersonateUser;

			mSystemPropertyScope = SYSTEM_PROPERTY_SCOPE_NONE;
			mPropertyScope = "N";
			mProperties = new PropertyStub[0];
			mACLScope = null;

			mEntityIdFormat = null;
			mFileValueIdFormat = null;

			// The scope setters start from 0, so a null or empty set yields 0; null or empty names
			// yield no pr children. The property scope itself must not be null.
			setSystemPropertyScope(systemPropertyScope);
			setPropertyScope(propertyScope);
			setACLScope(aclScope);
			setPropertyNames(propertyNames);
		}

		/**
		 * Version 2 form with a file value id format, which starts from L16 before its type and
		 * encoding setters edit it; the entity id format stays null and is not written.
		 */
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
			mFileValueIdFormat = "L16";

			setSystemPropertyScope(systemPropertyScope);
			setPropertyScope(propertyScope);
			setACLScope(aclScope);
			setPropertyNames(propertyNames);
			setFileValueIdType(fileValueIdType);
			setFileValueIdEncoding(fileValueIdEncoding);
		}

		/**
		 * Version 2 form with both formats; each starts from L16 so the setters have a string to
		 * edit.
		 */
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
				// The constructors always call setACLScope, which stores at least 0, so as is
				// written even for an empty set.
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
				// Each name becomes a pr element with a pn attribute and no values.
				writer.startNode("pr");
				context.convertAnother(property);
				writer.endNode();
			}
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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
		 * Decodes the bit mask. For mSystemPropertyScope 5 the result holds BASICS and REFERENCES.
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
		 * Rebuilds the mask from scratch. For the set EVIDENCE and DRAFT it becomes 2 | 8 = 10.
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
		 * A, P and S in any case; any other code, including N, gives NONE rather than throwing.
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
		 * A null scope fails in the switch.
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
		 * A null or empty list gives an empty array, so no pr children are written.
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
		 * Unboxes mACLScope, which every constructor has set.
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
		 * Starts from ACL_SCOPE_NONE, so the field is never null afterwards.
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
		 * Without an entity id format, as in the version 1 and file-value-only forms, reports
		 * ID256.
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
		 * Edits the existing format string, so it needs a non-null format, which only the
		 * constructor taking both formats provides.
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
		 * Without a format reports BASE16.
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
		 * Needs mFileValueIdFormat, set only by the version 2 constructors.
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

		/**
		 * Bit mask of system property scopes, sent as ep.
		 */
		public int mSystemPropertyScope;
		/**
		 * Property scope code A, P, S or N, sent as ps.
		 */
		public String mPropertyScope;
		public Integer mACLScope;

		public String mEntityIdFormat;
		public String mFileValueIdFormat;

		/**
		 * One stub per requested property name.
		 */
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
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/**
		 * Reads v and id, then collects ep, pr and ae children in document order; other children
		 * are skipped.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			ArrayList<ReadSystemProperty> systemProperties = new ArrayList<ReadSystemProperty>();
			ArrayList<ReadProperty> properties = new ArrayList<ReadProperty>();
			ArrayList<ReadACLEntry> aclEntries = new ArrayList<ReadACLEntry>();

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

			// Kinds of children that did not occur leave empty arrays.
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

		/**
		 * Returns copies of the system properties.
		 */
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
				result.add(new ReadSystemProperty(property));
			}

			return result;
		}

		/**
		 * Returns the same property objects in a new list, not copies.
		 */
		public List<ReadProperty> getProperties()
		{
			if((null == mProperties) || (0 == mProperties.length))
			{
				return new ArrayList<ReadProperty>();
			}

			List<ReadProperty> result = new ArrayList<ReadProperty>(mProperties.length);

			for(ReadProperty property: mProperties)
			{
				result.add(property);
			}

			return result;
		}

		/**
		 * Returns copies of the ACL entries.
		 */
		public List<ReadACLEntry> getACLEntries()
		{
			if((null == mACLEntries) || (0 == mACLEntries.length))
			{
				return new ArrayList<ReadACLEntry>();
			}

			List<ReadACLEntry> result = new ArrayList<ReadACLEntry>(mACLEntries.length);

			for(ReadACLEntry aclEntry: mACLEntries)
			{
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

	/* ****************************************
	 * Entity service request and response types
	 * ****************************************/

	static class EntityWriteReq implements IConvertible {
		/**
		 * Version and id written as v and id; the version is chosen by the caller.
		 */
		public int mVersion;
		public int mId;
		/**
		 * Handle of the opened entity, written as h.
		 */
		public long mHandle;
		/**
		 * The three arrays are null when empty; marshal then writes no children of that kind.
		 */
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

		/**
		 * Handle only, with no properties or ACL entries.
		 */
		public EntityWriteReq(int version, long handle) {
			this(version, handle, null, null, null);
		}

		/**
		 * Each list is copied element by element into an array.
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
		 * Writes v, id and h, then all ep children, all pr children and all ae children, in that
		 * order.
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
		 * Returns copies, or null when there are none, whereas the other two list getters return
		 * an empty list.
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

		/**
		 * Each WriteProperty is copied, which rebuilds its write values from its full value list.
		 */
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

	/**
	 * Reply to an entity write: only v and id.
	 */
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
	 * Commit request written as co: handle, id format and optional audit message.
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
			// Defaults to L16, so ie is written unless the field is cleared.
			mEntityIdFormat = "L16";
			mAuditTrailMsg = null;
		}

		/**
		 * Uses ID256 and BASE16, which leave the format at L16, and no audit message.
		 */
		public EntityCommitReq(long handle) {
			this(handle, EntityIdType.ID256, EntityIdEncoding.BASE16, null);
		}

		public EntityCommitReq(long handle, EntityIdType idType, EntityIdEncoding idEncoding, AuditTrailMessage am) {
			mVersion = 1;
			mId = 0;

			mHandle = handle;
			mEntityIdFormat = "L16";
			mAuditTrailMsg = null;

			setIdType(idType);
			setIdEncoding(idEncoding);
			setAuditTrailMessage(am);
		}

		/**
		 * Writes v, id, h and ie, then the optional am child.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));

			writer.addAttribute("h", UlongConverter.toString(mHandle));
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

	/**
	 * Reply to a commit, read from co: handle, timestamps, rights, flags, sub-entity count,
	 * sequence, the committed identifier, an optional report and template ids.
	 */
	static class EntityCommitRsp implements IConvertible {
		/**
		 * Bits of mFlags, the same values as in EntityInfo.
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

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// v, id, h, er, fl and cc are parsed without a null check of their own; the timestamps
			// and se are optional.
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
			mCreated = CalendarConverter.toCalendar(reader.getAttribute("cr"));
			mModified = CalendarConverter.toCalendar(reader.getAttribute("up"));
			mAccessed = CalendarConverter.toCalendar(reader.getAttribute("ac"));
			mEffectiveRights = UlongConverter.toLongValue(reader.getAttribute("er"));
			mFlags = UlongConverter.toLongValue(reader.getAttribute("fl"));
			mSubEntityCount = UlongConverter.toLongValue(reader.getAttribute("cc"));

			String seq = reader.getAttribute("se");
			mSequence = (null != seq) ? Integer.valueOf(UintConverter.toIntValue(seq)) : null;

			// id replaces the identifier, rp sets the report, te adds a template id.
			ArrayList<String> tplids = new ArrayList<String>();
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
					// Read with XStream's String converter, which takes the element text.
					tplids.add((String)context.convertAnother(this, String.class));
				}
				reader.moveUp();
			}

			// No te children give an empty array.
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
				return Arrays.asList(mSubEntityTemplateIds);
			} else {
				return new ArrayList<String>();
			}
		}
	}

	/**
	 * Close request written as cl with v, id and the handle.
	 */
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

	/**
	 * Reply to a close: only v and id.
	 */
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
	 * Move request written as mv: the entity to move and its new parent as two id children, plus
	 * an optional audit message.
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
			// Fixed order: index 0 is the entity, index 1 the new parent; marshal writes them in
			// this order and the getters rely on it.
			mEntityIds = new EntityId[2];

			mEntityIds[0] = new EntityId(entityIdKind, entityId);
			mEntityIds[1] = new EntityId(newParentIdKind, newParentId);

			setAuditTrailMessage(am);
		}

		/**
		 * Writes v and id, then the optional am child, then both id children.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));

			if (null != mAuditTrailMsg) {
				writer.startNode("am");

				context.convertAnother(mAuditTrailMsg);

				writer.endNode();
			}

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

	/**
	 * Reply to a move: v, id and an optional report.
	 */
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

			// Only rp children are read; a later one replaces an earlier one.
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

	/**
	 * Entity info request written as in. It either names entities through id children or reads a
	 * window of an open collection through an ec child; the collection setters switch it to the
	 * second form.
	 */
	class EntityInfoReq implements IConvertible
	{
		/**
		 * Bits of mQueryScope, sent as is. GENERAL_INFO is 0 and adds nothing to the mask.
		 */
		static final int QUERY_SCOPE_GENERAL_INFO = 0x00;
		static final int QUERY_SCOPE_PROPERTIES = 0x01;
		static final int QUERY_SCOPE_TEMPLATES = 0x02;
		static final int QUERY_SCOPE_PARENT_INFO = 0x04;
		static final int QUERY_SCOPE_REFERENCE = 0x08;
		static final int QUERY_SCOPE_DRAFT = 0x10;
		static final int QUERY_SCOPE_VERSIONS = 0x20;

		public int mVersion = 1;

		public int mId = 0;

		public String mImpersonateUser;

		/**
		 * Null means no is attribute; getQueryScope then reports every scope.
		 */
		public Integer mQueryScope;

		// First character is the id type ('S' or 'L'), the rest is the encoding ("16", "64" or "85").
		public String mEntityIdFormat = "L16";

		/**
		 * Null means no vie attribute; only the version 2 constructors set it.
		 */
		public String mFileValueIdFormat = null;

		/**
		 * Set in collection mode and written as an ec child.
		 */
		public CollectionRead mCollectionRead = null;

		/**
		 * Set when naming entities and written as id children.
		 */
		public EntityId[] mEntityIds = null;

		/**
		 * Version 1 with format L16 and nothing else set.
		 */
		public EntityInfoReq()
		{
		}

		/**
		 * Version 1 request by identifiers; setEntityIds rejects a null or empty set, and
		 * setQueryScope always leaves a number, so is is written.
		 */
		public EntityInfoReq(EntityIdKind idKind, Set<String> ids, EntityIdType idType, EntityIdEncoding idEncoding, String impersonateUser, Set<EntityQueryScope> scope)
		{
			mImpersonateUser = impersonateUser;
			mQueryScope = null;

			setIdType(idType);
			setIdEncoding(idEncoding);

			setEntityIds(idKind, ids);
			setQueryScope(scope);
		}

		/**
		 * Version 1 request for a collection window; no query scope is set, so no is attribute.
		 */
		public EntityInfoReq(long handle, long startIndex, int count, EntityIdType idType, EntityIdEncoding idEncoding, String category)
		{
			mCollectionRead = new CollectionRead(handle, startIndex, count, category);

			setIdType(idType);
			setIdEncoding(idEncoding);
		}

		/**
		 * Version 2 request by identifiers with a file value id format, which starts from L16
		 * before its setters run.
		 */
		public EntityInfoReq(EntityIdKind idKind, Set<String> ids, EntityIdType idType, EntityIdEncoding idEncoding,
					  FileValueIdType fileValueIdType, FileValueIdEncoding fileValueIdEncoding, String impersonateUser, Set<EntityQueryScope> scope)
		{
			mVersion = 2;
			mImpersonateUser = impersonateUser;
			mQueryScope = null;
			mFileValueIdFormat = "L16";

			setIdType(idType);
			setIdEncoding(idEncoding);

			setEntityIds(idKind, ids);
			setQueryScope(scope);
			setFileValueIdType(fileValueIdType);
			setFileValueIdEncoding(fileValueIdEncoding);
		}

		/**
		 * Version 2 collection window with a file value id format.
		 */
		public EntityInfoReq(long handle, long startIndex, int count, EntityIdType idType, EntityIdEncoding idEncoding,
					  FileValueIdType fileValueIdType, FileValueIdEncoding fileValueIdEncoding, String category)
		{
			mVersion = 2;
			mCollectionRead = new CollectionRead(handle, startIndex, count, category);
			mFileValueIdFormat = "L16";

			setIdType(idType);
			setIdEncoding(idEncoding);
			setFileValueIdType(fileValueIdType);
			setFileValueIdEncoding(fileValueIdEncoding);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Writes v and id, then im, is, ie and vie when set, then the id children and the ec
			// child.
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));

			if (null != getImpersonateUser())
			{
				writer.addAttribute("im", getImpersonateUser());
			}
			if (null != mQueryScope)
			{
				writer.addAttribute("is", UintConverter.toString(mQueryScope.intValue()));
			}
			if (null != mEntityIdFormat)
			{
				writer.addAttribute("ie", mEntityIdFormat);
			}
			if (null != mFileValueIdFormat) {
				writer.addAttribute("vie", mFileValueIdFormat);
			}

			if (null != mEntityIds)
			{
				for (EntityId id : mEntityIds)
				{
					writer.startNode("id");
					context.convertAnother(id);
					writer.endNode();
				}
			}
			if (null != mCollectionRead)
			{
				writer.startNode("ec");
				context.convertAnother(mCollectionRead);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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

		public String getImpersonateUser()
		{
			return mImpersonateUser;
		}

		public void setImpersonateUser(String value)
		{
			mImpersonateUser = value;
		}

		/**
		 * Null gives the full set; otherwise each bit is tested. For 0x05 the result holds
		 * PROPERTIES and PARENT_INFO.
		 */
		public Set<EntityQueryScope> getQueryScope()
		{
			Set<EntityQueryScope> result;

			if (null == mQueryScope)
			{
				result = EnumSet.allOf(EntityQueryScope.class);
			}
			else
			{
				result = EnumSet.noneOf(EntityQueryScope.class);
				if (QUERY_SCOPE_PROPERTIES == (mQueryScope.intValue() & QUERY_SCOPE_PROPERTIES))
				{
					result.add(EntityQueryScope.PROPERTIES);
				}
				if (QUERY_SCOPE_TEMPLATES == (mQueryScope.intValue() & QUERY_SCOPE_TEMPLATES))
				{
					result.add(EntityQueryScope.TEMPLATES);
				}
				if (QUERY_SCOPE_PARENT_INFO == (mQueryScope.intValue() & QUERY_SCOPE_PARENT_INFO))
				{
					result.add(EntityQueryScope.PARENT_INFO);
				}
				if (QUERY_SCOPE_REFERENCE == (mQueryScope.intValue() & QUERY_SCOPE_REFERENCE))
				{
					result.add(EntityQueryScope.REFERENCES);
				}
				if (QUERY_SCOPE_DRAFT == (mQueryScope.intValue() & QUERY_SCOPE_DRAFT))
				{
					result.add(EntityQueryScope.DRAFT);
				}
				if (QUERY_SCOPE_VERSIONS == (mQueryScope.intValue() & QUERY_SCOPE_VERSIONS))
				{
					result.add(EntityQueryScope.VERSIONS);
				}
			}
			return result;
		}

		/**
		 * Starts from 0, so an empty or null set sends an is attribute of 0, unlike a null field,
		 * which sends no is attribute. For PROPERTIES and TEMPLATES the mask is 1 | 2 = 3.
		 */
		public void setQueryScope(Set<EntityQueryScope> value)
		{
			mQueryScope = QUERY_SCOPE_GENERAL_INFO;
			if (null != value && 0 < value.size())
			{
				if (value.contains(EntityQueryScope.PROPERTIES))
				{
					mQueryScope |= QUERY_SCOPE_PROPERTIES;
				}
				if (value.contains(EntityQueryScope.TEMPLATES))
				{
					mQueryScope |= QUERY_SCOPE_TEMPLATES;
				}
				if (value.contains(EntityQueryScope.PARENT_INFO))
				{
					mQueryScope |= QUERY_SCOPE_PARENT_INFO;
				}
				if (value.contains(EntityQueryScope.REFERENCES))
				{
					mQueryScope |= QUERY_SCOPE_REFERENCE;
				}
				if (value.contains(EntityQueryScope.DRAFT))
				{
					mQueryScope |= QUERY_SCOPE_DRAFT;
				}
				if (value.contains(EntityQueryScope.VERSIONS))
				{
					mQueryScope |= QUERY_SCOPE_VERSIONS;
				}
			}
		}

		/**
		 * S for ID192, L for ID256.
		 */
		public EntityIdType getIdType()
		{
			switch (mEntityIdFormat.charAt(0))
			{
				case 'S':
					return EntityIdType.ID192;

				case 'L':
					return EntityIdType.ID256;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public void setIdType(EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					mEntityIdFormat = 'S' + mEntityIdFormat.substring(1);
					break;

				case ID256:
					mEntityIdFormat = 'L' + mEntityIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public EntityIdEncoding getIdEncoding()
		{
			String encoding = mEntityIdFormat.substring(1);

			if (encoding.equals("16"))
			{
				return EntityIdEncoding.BASE16;
			}
			else
			{
				if (encoding.equals("64"))
				{
					return EntityIdEncoding.BASE64;
				}
				else
				{
					if (encoding.equals("85"))
					{
						return EntityIdEncoding.BASE85;
					}
				}
			}
			throw new IllegalArgumentException("Invalid entity identifier encoding.");
		}

		public void setIdEncoding(EntityIdEncoding value)
		{
			switch (value)
			{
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

		/**
		 * Needs the file value format, set only by the version 2 constructors.
		 */
		public FileValueIdType getFileValueIdType()
		{
			switch (mFileValueIdFormat.charAt(0))
			{
				case 'S':
					return FileValueIdType.ID192;

				case 'L':
					return FileValueIdType.ID256;

				default:
					throw new IllegalArgumentException("Invalid file value identifier type.");
			}
		}

		public void setFileValueIdType(FileValueIdType value)
		{
			switch (value)
			{
				case ID192:
					mFileValueIdFormat = 'S' + mFileValueIdFormat.substring(1);
					break;

				case ID256:
					mFileValueIdFormat = 'L' + mFileValueIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid file value identifier type.");
			}
		}

		public FileValueIdEncoding getFileValueIdEncoding()
		{
			String encoding = mFileValueIdFormat.substring(1);

			if (encoding.equals("16"))
			{
				return FileValueIdEncoding.BASE16;
			}
			else
			{
				if (encoding.equals("64"))
				{
					return FileValueIdEncoding.BASE64;
				}
				else
				{
					if (encoding.equals("85"))
					{
						return FileValueIdEncoding.BASE85;
					}
				}
			}
			throw new IllegalArgumentException("Invalid file value identifier encoding.");
		}

		public void setFileValueIdEncoding(FileValueIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mFileValueIdFormat = mFileValueIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid file value identifier encoding.");
			}
		}


		/**
		 * A null set throws NullPointerException and an empty one IllegalArgumentException.
		 * Identifiers follow the set's iteration order, so a sorted or linked set fixes the order
		 * of the id children.
		 */
		public void setEntityIds(EntityIdKind idKind, Set<String> ids)
		{
			if (null == ids)
			{
				throw new NullPointerException("value is a null reference.");
			}
			else
			{
				if (0 == ids.size())
				{
					throw new IllegalArgumentException("value is an empty list.");
				}
				else
				{
					mEntityIds = new EntityId[ids.size()];
					Iterator<String> it = ids.iterator();
					for (int i = 0; it.hasNext() && i < ids.size(); i++)
					{
						mEntityIds[i] = new EntityId(idKind, it.next());
					}
				}
			}
		}

		/**
		 * 0 when the request names entities instead of a collection.
		 */
		public long getCollectionHandle(){
			if(null == mCollectionRead){
				return 0;
			}
			else{
				return this.mCollectionRead.getHandle();
			}
		}

		/**
		 * Switches to collection mode when needed: the identifiers are dropped and an empty window
		 * is created before the handle is set. setStartIndex and setCount do the same.
		 */
		public void setCollectionHandle(long value){
			if(null == mCollectionRead){
				mEntityIds = null;
				mCollectionRead = new CollectionRead(0L, 0L, 0, null);
			}

			mCollectionRead.setHandle(value);
		}


		public long getStartIndex(){
			if(null == mCollectionRead){
				return 0;
			}
			else{
				return this.mCollectionRead.getStartIndex();
			}
		}

		public void setStartIndex(long value){
			if(null == mCollectionRead){
				mEntityIds = null;
				mCollectionRead = new CollectionRead(0L, 0L, 0, null);
			}

			mCollectionRead.setStartIndex(value);
		}

		public int count(){
			if(null == mCollectionRead){
				return 0;
			}
			else{
				return this.mCollectionRead.count();
			}
		}
		public void setCount(int value){
			if(null == mCollectionRead){
				mEntityIds = null;
				mCollectionRead = new CollectionRead(0L, 0L, 0, null);
			}

			mCollectionRead.setCount(value);
		}

	}

	/**
	 * Reply to an entity info request, read from in: one EntityInfo per en child.
	 */
	class EntityInfoRsp implements IConvertible
	{
		public int mVersion;

		public int mId;

		public EntityInfo[] mEntities;

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			String nodeName;
			ArrayList<EntityInfo> entities = new ArrayList<EntityInfo>();

			mVersion = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("v"));
			mId = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("id"));

			// Only en children are read, in order.
			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				nodeName = reader.getNodeName();
				if (nodeName.equals("en"))
				{
					entities.add((EntityInfo)context.convertAnother(this, EntityInfo.class));
				}
				reader.moveUp();
			}
			this.mEntities = entities.toArray(new EntityInfo[entities.size()]);
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		/**
		 * A new list holding the same EntityInfo objects.
		 */
		public List<EntityInfo> getEntities()
		{
			List<EntityInfo> result;

			if (null == mEntities || 0 == mEntities.length)
			{
				result = new ArrayList<EntityInfo>();
			}
			else
			{
				result = new ArrayList<EntityInfo>(mEntities.length);
				for (EntityInfo info : mEntities)
				{
					result.add(info);
				}
			}
			return result;

		}
	}

	/**
	 * Security class change written as sc: the class number, an optional audit message and the
	 * entity as an id child.
	 */
	class EntitySetSecurityClassReq implements IConvertible
	{
		public int mVersion = 1;

		public int mId = 0;

		public int mSecurityClass;

		public AuditTrailMessage mAuditTrailMsg = null;

		public EntityId mEntityId;

		public EntitySetSecurityClassReq(EntityIdKind idKind, String id, int securityClass, AuditTrailMessage auditTrailMessage)
		{
			mSecurityClass = securityClass;
			mEntityId = new EntityId(idKind, id);

			setAuditTrailMessage(auditTrailMessage);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));
			// The class goes out as the unsigned sc attribute, after v and id.
			writer.addAttribute("sc", G1XmlTraffic.UintConverter.toString(getSecurityClass()));

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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

		public int getSecurityClass()
		{
			return mSecurityClass;
		}

		public void setSecurityClass(int value)
		{
			mSecurityClass = value;
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	/**
	 * Reply: v, id and an optional report.
	 */
	class EntitySetSecurityClassRsp implements IConvertible
	{
		public int mVersion;

		public int mId;

		public Report mReport;

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			String nodeName;

			mVersion = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("v"));
			mId = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				nodeName = reader.getNodeName();
				if (nodeName.equals("rp"))
				{
					mReport = (Report)context.convertAnother(this, Report.class);
				}
				reader.moveUp();
			}
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public Report getReport()
		{
			return mReport;
		}
	}

	/**
	 * Status change written as st; the status goes into the va attribute.
	 */
	class EntitySetStatusReq implements IConvertible
	{
		public int mVersion = 1;

		public int mId = 0;

		public int mStatus;

		public AuditTrailMessage mAuditTrailMsg = null;

		public EntityId mEntityId;

		public EntitySetStatusReq(EntityIdKind idKind, String id, int status, AuditTrailMessage auditTrailMessage)
		{
			mStatus = status;
			mEntityId = new EntityId(idKind, id);

			setAuditTrailMessage(auditTrailMessage);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));
			// Status number written unsigned as va.
			writer.addAttribute("va", G1XmlTraffic.UintConverter.toString(getStatus()));

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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

		public int getStatus()
		{
			return mStatus;
		}

		public void setStatus(int value)
		{
			mStatus = value;
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	/**
	 * Reply: v, id and an optional report.
	 */
	class EntitySetStatusRsp implements IConvertible
	{
		public int mVersion;

		public int mId;

		public Report mReport;

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			String nodeName;

			mVersion = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("v"));
			mId = G1XmlTraffic.UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				nodeName = reader.getNodeName();
				if (nodeName.equals("rp"))
				{
					mReport = (Report)context.convertAnother(this, Report.class);
				}
				reader.moveUp();
			}
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public Report getReport()
		{
			return mReport;
		}
	}

	/**
	 * Binary object create request written as bc: optional content type and audit message.
	 */
	class BinaryObjectCreateReq implements IConvertible
	{
		public int mVersion = 1;

		public int mId = 0;

		public String mContentType;

		public AuditTrailMessage mAuditTrailMsg = null;


		/**
		 * Version 1 and id 0 come from the field initialisers; no file value id format is sent.
		 */
		public BinaryObjectCreateReq(String contentType,  AuditTrailMessage auditTrailMessage)
		{
			mContentType = contentType;

			setAuditTrailMessage(auditTrailMessage);
		}

		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			writer.addAttribute("v", G1XmlTraffic.UintConverter.toString(getVersion()));
			writer.addAttribute("id", G1XmlTraffic.UintConverter.toString(getId()));

			// mi only when a content type is given.
			if (null != mContentType)
			{
				writer.addAttribute("mi", getContentType());
			}

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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

		public String getContentType()
		{
			return mContentType;
		}

		public void setContentType(String value)
		{
			mContentType = value;
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}
	}

	/**
	 * Represents a binary object create response message.
	 */
	class BinaryObjectCreateRsp implements IConvertible {
		/**
		 * Reply to bc: handle, numeric value id and optional compression id.
		 */
		public int mVersion;
		public int mId;
		public long mHandle;
		public long mValueId;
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
			// vi is a number here; the bc2 reply carries a text vis instead.
			mValueId = UlongConverter.toLongValue(reader.getAttribute("vi"));

			String cxString = reader.getAttribute("cx");
			// Null when cx is absent.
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
		/**
		 * Variant of the create request that also sends a vie file value id format; written as
		 * bc2.
		 */
		public int mVersion;
		public int mId;
		public String mContentType;
		public String mFileValueIdFormat;
		public AuditTrailMessage mAuditTrailMsg;

		public BinaryObjectCreate2Req(String contentType,
				FileValueIdType fileValueIdType,
				FileValueIdEncoding fileValueIdEncoding,
				AuditTrailMessage auditTrailMessage) {
			mVersion = 1;
			mId = 0;
			mContentType = contentType;
			// Starts from L16 for the format setters.
			mFileValueIdFormat = "L16";
			mAuditTrailMsg = null;

			setFileValueIdType(fileValueIdType);
			setFileValueIdEncoding(fileValueIdEncoding);
			setAuditTrailMessage(auditTrailMessage);
		}

		public void marshal(HierarchicalStreamWriter writer,
				MarshallingContext context) {
			// Writes v and id, then mi, vie and the am child when set.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));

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

		public void setAuditTrailMessage(AuditTrailMessage value) {
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(
					value);
		}

		public FileValueIdType getFileValueIdType() {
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
		/**
		 * Reply to bc2; the value id is kept as the text of vis.
		 */
		public int mVersion;
		public int mId;
		public long mHandle;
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
		/**
		 * Open request for a stored value, written as bo. The entity is named either by a handle
		 * or by an identifier; the setters keep the two exclusive.
		 */
		public int mVersion;
		public int mId;
		public long mEntityHandle;
		public String mMode;
		public String mValueName;
		public long mValueId;
		public AuditTrailMessage mAuditTrailMsg;
		public EntityId mEntityId;

		/**
		 * Opens through an open entity handle; no identifier child is written.
		 */
		public BinaryObjectOpenReq(EntityAccess mode, long entityHandle,
				String valueName, long valueId,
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

		/**
		 * Opens through an identifier; the handle is 0 and is still written as h.
		 */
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
			mEntityId = new EntityId(entityIdKind, entityId);
			setMode(mode);
			setAuditTrailMessage(auditTrailMessage);
		}

		/**
		 * Neither handle nor identifier: h is 0 and no id child is written; only the value name
		 * and value id are sent.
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

		public void marshal(HierarchicalStreamWriter writer,
				MarshallingContext context) {
			// Writes v, id, h and mo, vn when set, vi, then the optional am and id children.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mEntityHandle));
			writer.addAttribute("mo", mMode);
			if (null != mValueName) writer.addAttribute("vn", mValueName);
			writer.addAttribute("vi", UlongConverter.toString(mValueId));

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

			if (0 != value) {
				mEntityId = null;
			}
		}

		public EntityAccess getMode() {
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

		public void marshal(HierarchicalStreamWriter writer,
				MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mEntityHandle));
			writer.addAttribute("mo", mMode);
			if (null != mValueName) writer.addAttribute("vn", mValueName);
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

			if (0 != value) {
				mEntityId = null;
			}
		}

		public EntityAccess getMode() {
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
	 * Manages file values.
	 */
	static class BinaryObjectManageReq implements IConvertible
	{
		// Define binary object management actions.
		static final int ACTION_TRANSFER = 1;
		static final int ACTION_CLONE = 2;
		static final int ACTION_DETACH = 3;
		static final int ACTION_QUEUE_FOR_FTI = 4;
		static final int ACTION_QUEUE_FOR_CONVERSION = 5;

		public int mVersion;
		public int mId;
		public long mSourceHandle;
		public Integer mAction;
		public Integer mActions;
		public Long mTargetHandle;
		public AuditTrailMessage mAuditTrailMsg;
		public PropertyStub[] mProperties;

		/**
		 * Constructs the BinaryObjectManageReq class.
		 * 
		 * @param action Action type.
		 * @param sourceHandle The source handle.
		 * @param sourcePropertyName The name of the source property.
		 * @param fileNames The object identifiers.
		 * @param auditTrailMsg Audit trail message.
		 * 
		 */
		public BinaryObjectManageReq(FileValueAction action, long sourceHandle, String sourcePropertyName, Collection<String> fileNames, AuditTrailMessage auditTrailMsg)
		{
			mVersion = 1;
			mId = 0;

			// Assign the handles.
			mSourceHandle = sourceHandle;
			mTargetHandle = null;
			
			mProperties = new PropertyStub[1];
			List<PropertyValueStub> values = new ArrayList<PropertyValueStub>();
			if (null != fileNames && 0 < fileNames.size())
			{
				for (String fileName : fileNames)
					values.add(new PropertyValueStub(fileName));
			}

			mProperties[0] = new PropertyStub(sourcePropertyName, values);
			mAuditTrailMsg = null;

			// Assign the action(s).
			setActions(action);

			// Assign the parameters.
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Constructs the BinaryObjectManageReq class.
		 * @param action Action type.
		 * @param sourceHandle The source handle.
		 * @param sourcePropertyName The name of the source property.
		 * @param targetHandle The target handle.
		 * @param targetPropertyName The name of the target property.
		 * @param fileNames The object identifiers.
		 * @param auditTrailMsg Audit trail message.
		 */
		public BinaryObjectManageReq(FileValueAction action, long sourceHandle, String sourcePropertyName,
			Long targetHandle, String targetPropertyName, Collection<String> fileNames, AuditTrailMessage auditTrailMsg)
		{
			mVersion = 1;
			mId = 0;

			// Assign the handles.
			mSourceHandle = sourceHandle;
			mTargetHandle = targetHandle;

			mProperties = new PropertyStub[(null == targetPropertyName ? 1 : 2)];
			List<PropertyValueStub> values = new ArrayList<PropertyValueStub>();
			if (null != fileNames && 0 < fileNames.size())
			{
				for (String fileName : fileNames)
					values.add(new PropertyValueStub(fileName));
			}

			mProperties[0] = new PropertyStub(sourcePropertyName, values);
			if (null != targetPropertyName)
				mProperties[1] = new PropertyStub(targetPropertyName, null);

			mAuditTrailMsg = null;

			// Assign the action(s).
			setAction(action);

			// Assign the parameters.
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mSourceHandle));

			if (null != mAction)
				writer.addAttribute("va", UintConverter.toString(mAction.intValue()));

			if (null != mActions)
				writer.addAttribute("vab", UintConverter.toString(mActions.intValue()));

			if (null != mTargetHandle)
				writer.addAttribute("th", UlongConverter.toString(mTargetHandle.longValue()));

			// Store elements.
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}
			
			for (int i = 0; i < mProperties.length; i++) {
				writer.startNode("pr");
				context.convertAnother(mProperties[i]);
				writer.endNode();
			}
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the audit trail message (optional).
		 * 
		 * @return The audit trail message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets the audit trail message (optional).
		 * 
		 * @param value The audit trail message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value ? null : new AuditTrailMessage(value));
		}

		/**
		 * Gets the handle of the source entity.
		 * 
		 * @return The handle.
		 */
		public long getSourceHandle()
		{
			return mSourceHandle;
		}

		/**
		 * Sets the handle of the source entity.
		 * 
		 * @param value The handle.
		 */
		public void setSourceHandle(long value)
		{
			mSourceHandle = value;
		}

		/**
		 * Gets the action to use for the operation.
		 * 
		 * @return The action.
		 */
		public FileValueAction getAction()
		{
			int action = (null == mAction ? 0 : mAction.intValue());

			// The action codes are plain values, not bit flags.
			if (BinaryObjectManageReq.ACTION_TRANSFER == action)
				return FileValueAction.MOVE;
			else if (BinaryObjectManageReq.ACTION_CLONE == action)
				return FileValueAction.CLONE;
			else if (BinaryObjectManageReq.ACTION_DETACH == action)
				return FileValueAction.DETACH;
			else if (BinaryObjectManageReq.ACTION_QUEUE_FOR_FTI == action)
				return FileValueAction.INDEX;
			else if (BinaryObjectManageReq.ACTION_QUEUE_FOR_CONVERSION == action)
				return FileValueAction.CONVERT;
			else
				return FileValueAction.NONE;
		}

		/**
		 * Sets the action to use for the operation.
		 * 
		 * @param value The action.
		 */
		public void setAction(FileValueAction value)
		{
			final int action;

			switch (value)
			{
			case MOVE:
				action = BinaryObjectManageReq.ACTION_TRANSFER;
				break;

			case CLONE:
				action = BinaryObjectManageReq.ACTION_CLONE;
				break;

			case DETACH:
				action = BinaryObjectManageReq.ACTION_DETACH;
				break;

			case INDEX:
				action = BinaryObjectManageReq.ACTION_QUEUE_FOR_FTI;
				break;

			case CONVERT:
				action = BinaryObjectManageReq.ACTION_QUEUE_FOR_CONVERSION;
				break;

			default:
				throw new IllegalArgumentException("Invalid file value action.");
			}

			mAction = action;
		}

		// Defines file value follow up actions.
		static final int ACTIONS_DETACH = 1;
		static final int ACTIONS_QUEUE_FOR_FTI = 2;
		static final int ACTIONS_QUEUE_FOR_CONVERSION = 4;

		/**
		 * Gets the actions to use.
		 * 
		 * @return The actions.
		 */
		public FileValueAction getActions()
		{
			int actions = (null == mActions ? 0 : mActions.intValue());

			if (ACTIONS_DETACH == (ACTIONS_DETACH & actions))
				return FileValueAction.DETACH;
			else if (ACTIONS_QUEUE_FOR_FTI == (ACTIONS_QUEUE_FOR_FTI & actions))
				return FileValueAction.INDEX;
			else if (ACTIONS_QUEUE_FOR_CONVERSION == (ACTIONS_QUEUE_FOR_CONVERSION & actions))
				return FileValueAction.CONVERT;
			else
				return FileValueAction.NONE;
		}

		/**
		 * Sets the actions to use.
		 * 
		 * @param value The actions.
		 */
		public void setActions(FileValueAction value)
		{
			final int actions;

			switch (value)
			{
			case DETACH:
				actions = BinaryObjectManageReq.ACTIONS_DETACH;
				break;

			case INDEX:
				actions = BinaryObjectManageReq.ACTIONS_QUEUE_FOR_FTI;
				break;

			case CONVERT:
				actions = BinaryObjectManageReq.ACTIONS_QUEUE_FOR_CONVERSION;
				break;

			default:
				throw new IllegalArgumentException("Invalid file value action.");
			}

			mActions = actions;
		}

		/**
		 * Gets the handle of the target entity.
		 * 
		 * @return The handle.
		 */
		public Long getTargetHandle()
		{
			return mTargetHandle;
		}

		/**
		 * Sets the handle of the target entity.
		 * 
		 * @param value The handle.
		 */
		public void setTargetHandle(Long value)
		{
			mTargetHandle = value;
		}

		/**
		 * Gets the source property.
		 * 
		 * @return The property.
		 */
		public PropertyStub getSourceProperty()
		{
			return mProperties[0];
		}

		/**
		 * Gets the target property, if any.
		 * 
		 * @return The property.
		 */
		public PropertyStub getTargetProperty()
		{
			return (2 > mProperties.length ? null : mProperties[1]);
		}
	}

	/**
	 * Manages file values.
	 */
	static class BinaryObjectManageRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}
	}

	/**
	 * Transfers file values between entities.
	 */
	static class BinaryObjectTransferReq implements IConvertible
	{
		public int mVersion;
		public int mId;
		public long mSourceHandle;
		public AuditTrailMessage mAuditTrailMsg;
		public EntityId mTargetId;
		public PropertyStub[] mProperties;

		/**
		 * Constructs the BinaryObjectTransferReq class.
		 * 
		 * @param sourceHandle The source handle.
		 * @param sourcePropertyName The name of the source property.
		 * @param fileNames The object identifiers.
		 * @param targetIdKind The target entity identifier kind.
		 * @param targetId The target entity identifier.
		 * @param targetPropertyName The name of the target property.
		 * @param auditTrailMsg Audit trail message.
		 * 
		 */
		public BinaryObjectTransferReq(long sourceHandle, String sourcePropertyName, EntityIdKind targetIdKind, String targetId, String targetPropertyName,
			Collection<String> fileNames, AuditTrailMessage auditTrailMsg)
		{
			mVersion = 1;
			mId = 0;

			mSourceHandle = sourceHandle;
			mTargetId = new EntityId(targetIdKind, targetId);

			mProperties = new PropertyStub[2];
			List<PropertyValueStub> values = new ArrayList<PropertyValueStub>();
			if (null != fileNames && 0 < fileNames.size())
				for (String fileName : fileNames)
					values.add(new PropertyValueStub(fileName));

			mProperties[0] = new PropertyStub(sourcePropertyName, values);
			mProperties[1] = new PropertyStub(targetPropertyName, null);

			mAuditTrailMsg = (null == auditTrailMsg ? null : new AuditTrailMessage(auditTrailMsg));
			mAuditTrailMsg = null;

			// Assign the additional parameters.
			setAuditTrailMessage(auditTrailMsg);
		}

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mSourceHandle));

			// Store elements.
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			if (null != mTargetId)
			{
				writer.startNode("id");
				context.convertAnother(mTargetId);
				writer.endNode();
			}
			
			for (int i = 0; i < mProperties.length; i++)
			{
				writer.startNode("pr");
				context.convertAnother(mProperties[i]);
				writer.endNode();
			}
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the handle of the source entity.
		 * 
		 * @return The handle.
		 */
		public long getSourceHandle()
		{
			return mSourceHandle;
		}

		/**
		 * Sets the handle of the source entity.
		 * 
		 * @param value The handle.
		 */
		public void setSourceHandle(long value)
		{
			mSourceHandle = value;
		}

		/**
		 * Gets the audit trail message (optional).
		 * 
		 * @return The audit trail message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets the audit trail message (optional).
		 * 
		 * @param value The audit trail message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value ? null : new AuditTrailMessage(value));
		}

		/**
		 * Gets the entity identifier of the target entity.
		 * 
		 * @return The identifier.
		 */
		public EntityId getEntityId()
		{
			return mTargetId;
		}

		/**
		 * Sets the identifier of the target entity.
		 * 
		 * @param value The identifier.
		 */
		public void setEntityId(EntityId value)
		{
			mTargetId = (null == value ? null : new EntityId(value));
		}

		/**
		 * Gets the name of the source property.
		 * 
		 * @return The name.
		 */
		public String getSourcePropertyName()
		{
			return mProperties[0].getName();
		}

		/**
		 * Gets the name of the target property.
		 * 
		 * @return The name.
		 */
		public String getTargetPropertyName()
		{
			return mProperties[1].getName();
		}
	}

	/**
	 * Transfers file values between entities.
	 */
	static class BinaryObjectTransferRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		/**
		 * Converts this object into XML.
		 * 
		 * @param writer The XML stream writer.
		 * @param context The marshalling context.
		 */
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/**
		 * Populates this object from XML.
		 * 
		 * @param reader The XML stream reader.
		 * @param context The unmarshalling context.
		 */
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
		}

		/**
		 * Gets the version of the <c>binary object management service</c> codec.
		 * 
		 * @return The version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets the identifier being used to match request and response messages (optional).
		 * 
		 * @return The identifier.
		 */
		public int getId()
		{
			return mId;
		}
	}

	/**
	 * Retrieves entity information held on the directory server.
	 */
	static class DirectoryReadReq implements IConvertible
	{
		public int mVersion;
		public int mId;
		public String mGroupName;
		public Calendar mCutoffTimeStamp;
		public QueryDirectoryEntity[] mDirEntities;

		public DirectoryReadReq()
		{
			mVersion = 1;
			mId = 0;

			mGroupName = null;
			mCutoffTimeStamp = null;
			mDirEntities = null;
		}

		public DirectoryReadReq(String groupName, List<String> subjects, Calendar cutoffTimeStamp)
		{
			mVersion = 1;
			mId = 0;

			mGroupName = groupName;
			mCutoffTimeStamp = cutoffTimeStamp;
			mDirEntities = null;
			setSubjects(subjects);
		}

		public DirectoryReadReq(List<String> subjects, Calendar cutoffTimeStamp)
		{
			this(null, subjects, cutoffTimeStamp);
		}

		public DirectoryReadReq(String groupName, Calendar cutoffTimeStamp)
		{
			this(groupName, null, cutoffTimeStamp);
		}
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			if (null != mGroupName)
				writer.addAttribute("dg", mGroupName);

			if (null != mCutoffTimeStamp)
				writer.addAttribute("dt", CalendarConverter.toString(mCutoffTimeStamp));

			// Store elements.
			if (null != mDirEntities)
			{
				final int count = mDirEntities.length;
				for (int i = 0; i < count; i++)
				{
					writer.startNode("de");
					context.convertAnother(mDirEntities[i]);
					writer.endNode();
				}
			}
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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

		public String getGroupName()
		{
			return mGroupName;
		}

		public void setGroupName(String value)
		{
			mGroupName = value;
		}

		public Calendar cutoffTimeStamp()
		{
			return mCutoffTimeStamp;
		}

		public void setCutoffTimeStamp(Calendar value)
		{
			mCutoffTimeStamp = value;
		}

		public List<String> getSubjects()
		{
			if (null == mDirEntities || 0 == mDirEntities.length)
				return null;
			else
			{
				List<String> subjects = new ArrayList<String>(mDirEntities.length);
				for (QueryDirectoryEntity de : mDirEntities)
					subjects.add(de.getSubject());
				return subjects;
			}
		}

		public void setSubjects(List<String> subjects)
		{
			if (null == subjects || 0 == subjects.size())
				mDirEntities = null;
			else
			{
				mDirEntities = new QueryDirectoryEntity[subjects.size()];
				for (int i = 0; i < subjects.size(); i++)
					mDirEntities[i] = new QueryDirectoryEntity(subjects.get(i));
			}
		}
	}

	/**
	 * Retrieves entity information held on the directory server.
	 */
	static class DirectoryReadRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public ReadDirectoryEntity[] mDirEntities;


		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			ArrayList<ReadDirectoryEntity> dirEntities = new ArrayList<ReadDirectoryEntity>();
			while (reader.hasMoreChildren())
			{
				reader.moveDown();

				String name = reader.getNodeName();
				if (name.equals("de"))
					dirEntities.add((ReadDirectoryEntity)context.convertAnother(this, ReadDirectoryEntity.class));

				reader.moveUp();
			}

			mDirEntities = dirEntities.toArray(new ReadDirectoryEntity[dirEntities.size()]);
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public int entityCount()
		{
			return (null == mDirEntities ? 0 : mDirEntities.length);
		}

		public List<ReadDirectoryEntity> getEntities()
		{
			if (null == mDirEntities || 0 == mDirEntities.length)
				return new ArrayList<ReadDirectoryEntity>();
			else
			{
				List<ReadDirectoryEntity> result = new ArrayList<ReadDirectoryEntity>(mDirEntities.length);
				for (ReadDirectoryEntity de : mDirEntities)
					result.add(de);

				return result;
			}
		}
	}

	/**
	 * Write entity information held on the directory server.
	 */
	static class DirectoryWriteReq implements IConvertible
	{
		public int mVersion;
		public int mId;
		public WriteDirectoryEntity mDirEntity;
		public ChangePassword mChangePassword;

		public DirectoryWriteReq(WriteDirectoryEntity data, ChangePassword cp)
		{
			mVersion = 1;
			mId = 0;

			mDirEntity = data;
			mChangePassword = cp;
		}

		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// Store attributes.
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));

			// Store elements.
			if (null != mDirEntity)
			{
				writer.startNode("de");
				context.convertAnother(mDirEntity);
				writer.endNode();
			}

			if (null != mChangePassword)
			{
				writer.startNode("cp");
				context.convertAnother(mChangePassword);
				writer.endNode();
			}
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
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

		public WriteDirectoryEntity getEntity()
		{
			return mDirEntity;
		}

		public ChangePassword getChangePassword()
		{
			return mChangePassword;
		}
	}

	/**
	 * Write entity information held on the directory server.
	 */
	static class DirectoryWriteRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public ReadDirectoryEntity mDirEntity;

		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();

				String name = reader.getNodeName();
				if (name.equals("de"))
					mDirEntity = (ReadDirectoryEntity)context.convertAnother(this, ReadDirectoryEntity.class);

				reader.moveUp();
			}

		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public ReadDirectoryEntity getEntity()
		{
			return mDirEntity;
		}
	}

	/**
	 * Represents a request to retrieve template information.
	 */
	static class TemplateInfoReq implements IConvertible {
		public int mVersion;
		public int mId;
		public String mTemplateId;

		/**
		 * Constructs a new request.
		 *
		 * @param templateId
		 *        An optional filter identifying the templates to retrieve.
		 */
		public TemplateInfoReq(final String templateId) {
			mVersion = 1;
			mId = 0;
			mTemplateId = templateId;
		}

		/**
		 * Constructs a copy of the specified request.
		 *
		 * @param copy
		 *        A template info request.
		 */
		public TemplateInfoReq(final TemplateInfoReq copy) {
			mVersion = copy.mVersion;
			mId = copy.mId;
			mTemplateId = copy.mTemplateId;
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			if (null != mTemplateId) {
				writer.addAttribute("te", mTemplateId);
			}
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the request.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets the optional filter identifying the templates to retrieve.
		 */
		public String getTemplateId() {
			return mTemplateId;
		}

		/**
		 * Sets the optional filter identifying the templates to retrieve.
		 * @param value
		 *        An optional filter identifying the templates to retrieve.
		 */
		public void setTemplateId(final String value) {
			mTemplateId = value;
		}
	}

	/**
	 * Represents the response to a template information request.
	 */
	static class TemplateInfoRsp implements IConvertible {
		public int mVersion;
		public int mId;
		public TemplateDescriptor[] mTemplates;

		/**
		 * Constructs a new object.
		 */
		public TemplateInfoRsp() {
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			final ArrayList<TemplateDescriptor> templates = new ArrayList<TemplateDescriptor>();

			while (reader.hasMoreChildren()) {
				reader.moveDown();
				final String nodeName = reader.getNodeName();
				if (nodeName.equals("td")) {
					templates.add((TemplateDescriptor) context.convertAnother(this, TemplateDescriptor.class));
				}
				reader.moveUp();
			}

			mTemplates = templates.toArray(new TemplateDescriptor[templates.size()]);
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the response.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets the set of template descriptors found in the response message.
		 */
		public List<TemplateDescriptor> getTemplates() {
			if (null == mTemplates || 0 == mTemplates.length) {
				return new ArrayList<TemplateDescriptor>();
			} else {
				final List<TemplateDescriptor> result = new ArrayList<TemplateDescriptor>(mTemplates.length);
				for (final TemplateDescriptor templateDescriptor : mTemplates) { result.add(templateDescriptor); }
				return result;
			}
		}
	}

	/**
	 * Represents a request to create and initially populate an entity collection.
	 */
	static class CollectionCreateReq implements IConvertible {
		final static int FILTER_NONE = 0;
		final static int FILTER_CLASSES = 1;
		final static int FILTER_FOLDERS = 2;
		final static int FILTER_DOCUMENTS = 4;

		final static int FLAGS_NONE = 0;
		final static int FLAGS_RESOLVE_TEMPLATES = 1;
		final static int FLAGS_RECURSIVE = 2;
		final static int FLAGS_INCLUDE_INHERITED = 4;
		final static int FLAGS_CATEGORY_AWARE = 8;
		final static int FLAGS_DEFERRED_FILTERING = 16;

		public int mVersion;
		public int mId;
		public int mFilter;
		public Integer mFlags;
		public Long mMaxElements;
		public EntityId mEntityId;
		public String mQueryString;
		public String mFilterString;
		public CollectionSortKey[] mSortKeys;
		public PropertyStub[] mProperties;

		/**
		 * Constructs a new entity collection create message.
		 *
		 * @param scopeEntityId
		 *         The entity representing a collection scope.
		 * @param filter
		 *         An optional set of entity data kinds to restrict the collection to.
		 * @param sortKeys
		 *         An optional set of keys to use as criteria when sorting an entity collection.
		 * @param options
		 *         An optional set of flags for the request.
		 * @param filterString
		 *         An optional filter string.
		 * @param queryString
		 *         An optional query string.
		 * @param properties
		 *         The names of the properties to include in update data for entity collection elements.
		 * @param maxElements
		 *         The maximum number of elements to retrieve for the new entity collection, or
		 *         <code>null</code> for no limit.
		 */
		CollectionCreateReq(final EntityId scopeEntityId, final Set<EntityCollection.Filter> filter, final Collection<EntityCollection.SortKey> sortKeys, final Set<EntityCollection.Options> options, final String filterString, final String queryString, final Collection<String> properties, final Long maxElements) {
			mVersion = 1;
			mId = 0;
			mFilter = FILTER_NONE;
			mFlags = null;
			mEntityId = null;
			mSortKeys = null;
			mFilterString = filterString;
			mQueryString = queryString;
			mProperties = null;
			mMaxElements = maxElements;

			setScopeEntityId(scopeEntityId);
			setFilter(filter);
			setSortKeys(sortKeys);
			setOptions(options);
			setProperties(properties);
		}

		/**
		 * Constructs a copy of a create request.
		 *
		 * @param copy
		 *        A create request.
		 */
		public CollectionCreateReq(final CollectionCreateReq copy) {
			mVersion = copy.mVersion;
			mId = copy.mId;
			mFilter = copy.mFilter;
			mFlags = copy.mFlags;
			mEntityId = new EntityId(copy.mEntityId);
			mSortKeys = null;
			mFilterString = copy.mFilterString;
			mQueryString = copy.mQueryString;
			mProperties = null;
			mMaxElements = copy.mMaxElements;

			setSortKeys(copy.getSortKeys());
			setProperties(copy.getProperties());
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("ft", IntConverter.toString(mFilter));
			if (null != mFlags) { writer.addAttribute("fl", UintConverter.toString(mFlags.intValue())); }
			if (null != mMaxElements) { writer.addAttribute("si", UlongConverter.toString(mMaxElements.longValue())); }

			if (null != mEntityId) {
				writer.startNode("id");
				context.convertAnother(mEntityId);
				writer.endNode();
			}

			if (null != mQueryString) {
				writer.startNode("qs");
				context.convertAnother(mQueryString);
				writer.endNode();
			}

			if (null != mFilterString) {
				writer.startNode("ft");
				context.convertAnother(mFilterString);
				writer.endNode();
			}

			if (null != mSortKeys) {
				for (final CollectionSortKey s : mSortKeys) {
					writer.startNode("so");
					context.convertAnother(s);
					writer.endNode();
				}
			}

			if (null != mProperties) {
				for (final PropertyStub p : mProperties) {
					writer.startNode("pr");
					context.convertAnother(p);
					writer.endNode();
				}
			}
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the request.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets or sets the optional set of entity data kinds to restrict the collection to.
		 */
		public Set<EntityCollection.Filter> getFilter() {
			final Set<EntityCollection.Filter> result = EnumSet.noneOf(EntityCollection.Filter.class);
			if (FILTER_CLASSES == (mFilter & FILTER_CLASSES)) { result.add(EntityCollection.Filter.CLASSES); }
			if (FILTER_FOLDERS == (mFilter & FILTER_FOLDERS)) { result.add(EntityCollection.Filter.FOLDERS); }
			if (FILTER_DOCUMENTS == (mFilter & FILTER_DOCUMENTS)) { result.add(EntityCollection.Filter.DOCUMENTS); }

			return result;
		}
		public void setFilter(final Set<EntityCollection.Filter> value) {
			mFilter = FILTER_NONE;

			if (null != value && 0 < value.size()) {
				if (value.contains(EntityCollection.Filter.CLASSES)) { mFilter |= FILTER_CLASSES; }
				if (value.contains(EntityCollection.Filter.FOLDERS)) { mFilter |= FILTER_FOLDERS; }
				if (value.contains(EntityCollection.Filter.DOCUMENTS)) { mFilter |= FILTER_DOCUMENTS; }
			}
		}

		/**
		 * Gets or sets the entity representing a collection scope.
		 */
		public EntityId getScopeEntityId() {
			return mEntityId;
		}
		public void setScopeEntityId(final EntityId value) {
			mEntityId = value;
		}

		/**
		 * Gets or sets an optional set of keys to use as criteria when sorting an entity collection.
		 */
		public Collection<EntityCollection.SortKey> getSortKeys() {
			if (null != mSortKeys && 0 != mSortKeys.length) {
				final List<EntityCollection.SortKey> result = new ArrayList<EntityCollection.SortKey>(mSortKeys.length);
				for (final CollectionSortKey sortKey : mSortKeys) { result.add(new EntityCollection.SortKey(sortKey.getPropertyName(), sortKey.getDirection())); }
				return result;
			} else {
				return null;
			}
		}
		public void setSortKeys(final Collection<EntityCollection.SortKey> value) {
			if (null != value && 0 != value.size()) {
				mSortKeys = new CollectionSortKey[value.size()];

				final Iterator<EntityCollection.SortKey> iterator = value.iterator();
				for (int i = 0; i < value.size(); i++) {
					final EntityCollection.SortKey sortKey = iterator.next();
					mSortKeys[i] = new CollectionSortKey(sortKey.getPropertyName(), sortKey.getDirection());
				}
			} else {
				mSortKeys = null;
			}
		}

		/**
		 * Gets or sets an optional set of flags for the request. An empty or <code>null</code> set sends
		 * no flags.
		 */
		public Set<EntityCollection.Options> getOptions() {
			final Set<EntityCollection.Options> result = EnumSet.noneOf(EntityCollection.Options.class);
			if (null != mFlags) {
				if (FLAGS_RESOLVE_TEMPLATES == (mFlags.intValue() & FLAGS_RESOLVE_TEMPLATES)) { result.add(EntityCollection.Options.RESOLVE_TEMPLATES); }
				if (FLAGS_RECURSIVE == (mFlags.intValue() & FLAGS_RECURSIVE)) { result.add(EntityCollection.Options.RECURSIVE); }
				if (FLAGS_INCLUDE_INHERITED == (mFlags.intValue() & FLAGS_INCLUDE_INHERITED)) { result.add(EntityCollection.Options.INCLUDE_INHERITED); }
				if (FLAGS_CATEGORY_AWARE == (mFlags.intValue() & FLAGS_CATEGORY_AWARE)) { result.add(EntityCollection.Options.CATEGORIZED); }
				if (FLAGS_DEFERRED_FILTERING == (mFlags.intValue() & FLAGS_DEFERRED_FILTERING)) { result.add(EntityCollection.Options.DEFERRED_FILTERING); }
			}
			return result;
		}
		public void setOptions(final Set<EntityCollection.Options> value) {
			if (null != value && 0 != value.size()) {
				mFlags = FLAGS_NONE;
				if (value.contains(EntityCollection.Options.RESOLVE_TEMPLATES)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_RESOLVE_TEMPLATES); }
				if (value.contains(EntityCollection.Options.RECURSIVE)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_RECURSIVE); }
				if (value.contains(EntityCollection.Options.INCLUDE_INHERITED)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_INCLUDE_INHERITED); }
				if (value.contains(EntityCollection.Options.CATEGORIZED)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_CATEGORY_AWARE); }
				if (value.contains(EntityCollection.Options.DEFERRED_FILTERING)) { mFlags = Integer.valueOf(mFlags.intValue() | FLAGS_DEFERRED_FILTERING); }
			} else {
				mFlags = null;
			}
		}

		/**
		 * Gets or sets the optional filter string.
		 */
		public String getFilterString() {
			return mFilterString;
		}
		public void setFilterString(final String value) {
			mFilterString = value;
		}

		/**
		 * Gets or sets the optional query string.
		 */
		public String getQueryString() {
			return mQueryString;
		}
		public void setQueryString(final String value) {
			mQueryString = value;
		}

		/**
		 * Gets or sets the names of the properties to include in update data for entity collection elements.
		 */
		public Collection<String> getProperties() {
			if (null == mProperties || 0 == mProperties.length) {
				return new ArrayList<String>(0);
			} else {
				final List<String> result = new ArrayList<String>(mProperties.length);
				for (final PropertyStub stub : mProperties) { result.add(stub.getName()); }
				return result;
			}
		}
		public void setProperties(final Collection<String> value) {
			if (null != value && 0 != value.size())  {
				mProperties = new PropertyStub[value.size()];

				final Iterator<String> i = value.iterator();
				for (int k = 0; k < value.size(); k++) {
					final String propertyName = i.next();
					mProperties[k] = new PropertyStub(propertyName, null);
				}
			} else {
				mProperties = null;
			}
		}

		/**
		 * Gets the maximum number of elements to retrieve for the new entity collection.
		 */
		public Long getMaxElements() {
			return mMaxElements;
		}
		/**
		 * Sets the maximum number of elements to retrieve for the new entity collection. A value of
		 * <code>null</code> sends no limit.
		 */
		public void setMaxElements(final Long maxCount) {
			mMaxElements = maxCount;
		}
	}

	/**
	 * Represents a response to a request to create and initially populate an entity collection.
	 */
	static class CollectionCreateRsp implements IConvertible {
		public int mVersion;
		public int mId;
		public long mHandle;
		public long mCount;
		public String[] mTemplateIds;
		public EntityCategory[] mCategories;

		/**
		 * Constructs a new entity collection create response.
		 */
		public CollectionCreateRsp() {
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			mHandle = UlongConverter.toLongValue(reader.getAttribute("h"));
			mCount = LongConverter.toLongValue(reader.getAttribute("co"));

			final ArrayList<String> templateIds = new ArrayList<String>();
			final ArrayList<EntityCategory> categories = new ArrayList<EntityCategory>();

			while (reader.hasMoreChildren()) {
				reader.moveDown();
				final String nodeName = reader.getNodeName();
				if (nodeName.equals("te")) {
					templateIds.add((String) context.convertAnother(this, String.class));
				} else if (nodeName.equals("cat")) {
					categories.add((EntityCategory) context.convertAnother(this, EntityCategory.class));
				}
				reader.moveUp();
			}

			mTemplateIds = templateIds.toArray(new String[templateIds.size()]);
			mCategories = categories.toArray(new EntityCategory[categories.size()]);
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the response.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets the numeric handle identifying the new entity collection.
		 */
		public long getHandle() {
			return mHandle;
		}

		/**
		 * Gets the number of elements in the new entity collection.
		 */		
		public long elementCount() {
			return (0 > mCount) ? -mCount : mCount;
		}

		/**
		 * Gets whether the new collection has been truncated, which is signalled by a negative count.
		 */
		public boolean isTruncated() {
			return 0 > mCount;
		}

		/**
		 * Gets the template ids of the new entity collection.
		 */
		public List<String> getTemplateIds() {
			return (null == mTemplateIds || 0 == mTemplateIds.length) ? new ArrayList<String>() : Arrays.asList(mTemplateIds);
		}

		/**
		 * Gets copies of the category values and their counts found in the response.
		 */
		public List<EntityCategory> getCategories() {
			if (null == mCategories || 0 == mCategories.length) {
				return new ArrayList<EntityCategory>(0);
			} else {
				final List<EntityCategory> result = new ArrayList<EntityCategory>(mCategories.length);
				for (final EntityCategory category : mCategories) { result.add(new EntityCategory(category)); }
				return result;
			}
		}
	}

	/**
	 * Represents a request to close or query an opened entity collection.
	 */
	static class CollectionManageReq implements IConvertible {
		public int mVersion;
		public int mId;
		public long mHandle;
		public String mOperation;
		public EntityId mEntityId;

		/**
		 * Constructs a new entity collection manage request without an entity id.
		 *
		 * @param handle
		 *        An opened entity collection handle.
		 * @param operation
		 *        The kind of control action to perform on the entity collection.
		 */
		CollectionManageReq(final long handle, final EntityCollection.Operation operation) {
			mVersion = 1;
			mId = 0;
			mHandle = handle;
			mOperation = "";
			mEntityId = null;

			setOperation(operation);
		}

		/**
		 * Constructs a new entity collection manage request for a specific entity.
		 *
		 * @param handle
		 *        An opened entity collection handle.
		 * @param operation
		 *        The kind of control action to perform on the entity collection.
		 * @param id
		 *        The internal id of an entity to use as context when performing a manage operation.
		 */
		CollectionManageReq(final long handle, final EntityCollection.Operation operation, final String id) {
			mVersion = 1;
			mId = 0;
			mHandle = handle;
			mOperation = "";
			mEntityId = new EntityId(EntityIdKind.INTERNAL, id);

			setOperation(operation);
		}

		/**
		 * Constructs a copy of an entity collection manage request.
		 *
		 * @param copy
		 *        An entity collection manage request.
		 */
		public CollectionManageReq(final CollectionManageReq copy) {
			mVersion = copy.mVersion;
			mId = copy.mId;
			mHandle = copy.mHandle;
			mOperation = copy.mOperation;
			mEntityId = (null == copy.mEntityId) ? null : new EntityId(copy.mEntityId);
		}

		@Override
		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context) {
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("h", UlongConverter.toString(mHandle));
			writer.addAttribute("op", mOperation);
			if (null != mEntityId) {
				writer.startNode("id");
				context.convertAnother(mEntityId);
				writer.endNode();
			}
		}

		@Override
		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the protocol version number.
		 */
		public int getVersion() {
			return mVersion;
		}

		/**
		 * Gets the message id of the request.
		 */
		public int getId() {
			return mId;
		}

		/**
		 * Gets or sets the numeric handle identifying the entity collection.
		 */
		public long getHandle() {
			return mHandle;
		}
		public void setHandle(final long value) {
			mHandle = value;
		}

		/**
		 * Gets or sets the kind of control action to perform on the entity collection.
		 */
		EntityCollection.Operation getOperation() {
			if ('C' == mOperation.charAt(0)) {
				return EntityCollection.Operation.CLOSE;
			} else if ('I' == mOperation.charAt(0)) {
				return EntityCollection.Operation.INDEX_OF;
			} else if ('A' == mOperation.charAt(0)) {
				return EntityCollection.Operation.ACCESSIBLE_COUNT;
			} else {
				throw new IllegalArgumentException("Invalid entity collection operation.");
			}
		}
		void setOperation(final EntityCollection.Operation value) {
			switch (value) {
				case CLOSE:
					mOperation = "C";
					break;
				case INDEX_OF:
					mOperation = "I";
					break;
				case ACCESSIBLE_COUNT:
					mOperation = "A";
					break;
				default:
					throw new IllegalArgumentException("Invalid entity collection operation.");
			}
		}

		/**
		 * Gets or sets the internal id of an entity to use as context when performing a manage operation.
		 */
		public String getEntityId() {
			return (null == mEntityId) ? null : mEntityId.getValue();
		}
		public void setEntityId(final String value) {
			mEntityId = (null == value) ? null : new EntityId(EntityIdKind.INTERNAL, value);
		}
	}

	static class CollectionManageRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public Long mElementIndex;		// First element index of the collection mapped to the
		// collection handle.
		public Long mAccessibleCount;	// Number of accessible elements, starting at the element
		// index.

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			String ix = reader.getAttribute("ix");
			mElementIndex = (null == ix) ? null : Long.valueOf(LongConverter.toLongValue(ix));

			String co = reader.getAttribute("co");
			mAccessibleCount = (null == co) ? null : Long.valueOf(LongConverter.toLongValue(co));
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public long getElementIndex()
		{
			return (null == mElementIndex) ? -1 : mElementIndex.longValue();
		}

		public long getAccessibleCount()
		{
			return (null == mAccessibleCount) ? 0 : mAccessibleCount.longValue();
		}
	}

	static class ArchiveInfoRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public ArchiveDescriptor[] mArchiveDescriptors;

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
			ArrayList<ArchiveDescriptor> archiveDescriptors = new ArrayList<>();

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				String nodeName = reader.getNodeName();

				if (nodeName.equals("te"))
				{
					archiveDescriptors.add((ArchiveDescriptor)context.convertAnother(
							this, ArchiveDescriptor.class));
				}

				reader.moveUp();
			}

			mArchiveDescriptors = archiveDescriptors.toArray(
					new ArchiveDescriptor[archiveDescriptors.size()]);
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public List<ArchiveDescriptor> getDescriptors()
		{
			List<ArchiveDescriptor> result;

			if (null != mArchiveDescriptors &&
					0 != mArchiveDescriptors.length)
			{
				result = new ArrayList<>(mArchiveDescriptors.length);
				for (ArchiveDescriptor descr : mArchiveDescriptors)
				{
					result.add(new ArchiveDescriptor(descr));
				}
			}
			else
			{
				result = new ArrayList<>();
			}

			return result;
		}
	}

	static class AuthenticateRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public SessionInfo mSessionInfo;
		public ServiceInfo mServiceInfo;

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				String nodeName = reader.getNodeName();

				if (nodeName.equals("si"))
				{
					mSessionInfo = (SessionInfo)context.convertAnother(this, SessionInfo.class);
				}
				else if (nodeName.equals("svc"))
				{
					mServiceInfo = (ServiceInfo)context.convertAnother(this, ServiceInfo.class);
				}

				reader.moveUp();
			}
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public SessionInfo getSessionInfo()
		{
			return mSessionInfo;
		}

		public ServiceInfo getServiceInfo()
		{
			return mServiceInfo;
		}
	}

	// Open read and read entity-specific retention.
	static class EntityRetentionOpenReq implements IConvertible
	{
		// Request meta information.
		public int mVersion;			// version of the request.
		public int mId;				// identifier of the request.

		// Request attributes.
		public String mMode;			// open read/write access to the entity-specific retention
		// (RO - open read-only access, RW - open read-write
		// access, R - read access).
		public String mRetentionIdFormat;// format of the entity ID used for the retention data of
		// the collection.
		public Long mHandle;			// handle of the collection whose retention data is
		// accessed.
		public AuditTrailMessage mAuditTrailMsg;// audit trail (optional).
		public EntityId mEntityId;	// the identifier of the entity, whose retention data can be
		// read or written.

		// Constructs an EntityRetentionOpenReq instance based on an entity identifier.
		public EntityRetentionOpenReq(final RetentionAccess mode,
				final EntityIdKind entityId,
				final String idValue,
				final EntityIdType retentionIdType,
				final EntityIdEncoding retentionIdEncoding,
				final AuditTrailMessage auditTrailMessage)
		{
			mVersion = 1;
			mId = 0;
			mMode = "RO";
			mRetentionIdFormat = "L16";
			mHandle = null;
			mAuditTrailMsg = null;
			mEntityId = new EntityId(entityId, idValue);

			setMode(mode);
			setRetentionIdType(retentionIdType);
			setRetentionIdEncoding(retentionIdEncoding);
			setAuditTrailMessage(auditTrailMessage);
		}

		// Constructs an EntityRetentionOpenReq instance based on a collection handle.
		public EntityRetentionOpenReq(final RetentionAccess mode,
				final long handle,
				final EntityIdType retentionIdType,
				final EntityIdEncoding retentionIdEncoding,
				final AuditTrailMessage auditTrailMessage)
		{
			mVersion = 1;
			mId = 0;
			mMode = "RO";
			mRetentionIdFormat = "L16";
			mHandle = handle;
			mAuditTrailMsg = null;
			mEntityId = null;

			setMode(mode);
			setRetentionIdType(retentionIdType);
			setRetentionIdEncoding(retentionIdEncoding);
			setAuditTrailMessage(auditTrailMessage);
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("mo", mMode);

			if (null != mRetentionIdFormat)
			{
				writer.addAttribute("ie", mRetentionIdFormat);
			}

			if (null != mHandle)
			{
				writer.addAttribute("h", UlongConverter.toString(mHandle.longValue()));
			}

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			if (null != mEntityId)
			{
				writer.startNode("id");
				context.convertAnother(mEntityId);
				writer.endNode();
			}
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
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

		public RetentionAccess getMode()
		{
			final RetentionAccess retentionAccess;

			if (mMode.equalsIgnoreCase("RO"))
			{
				retentionAccess = RetentionAccess.OPEN_READ_ONLY;
			}
			else if (mMode.equalsIgnoreCase("RW"))
			{
				retentionAccess = RetentionAccess.OPEN_READ_WRITE;
			}
			else if (mMode.equalsIgnoreCase("R"))
			{
				retentionAccess = RetentionAccess.READ;
			}
			else
			{
				throw new IllegalArgumentException("Invalid retention access mode.");
			}

			return retentionAccess;
		}

		public void setMode(final RetentionAccess value)
		{
			switch (value)
			{
				case OPEN_READ_ONLY:
					mMode = "RO";
					break;

				case OPEN_READ_WRITE:
					mMode = "RW";
					break;

				case READ:
					mMode = "R";
					break;

				default:
					throw new IllegalArgumentException("Invalid retention access mode.");
			}
		}

		public EntityIdType getRetentionIdType()
		{
			final EntityIdType retentionIdType;

			switch (mRetentionIdFormat.charAt(0))
			{
				case 'L':
					retentionIdType = EntityIdType.ID256;
					break;

				case 'S':
					retentionIdType = EntityIdType.ID192;
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}

			return retentionIdType;
		}

		public void setRetentionIdType(final EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					mRetentionIdFormat = 'S' + mRetentionIdFormat.substring(1);
					break;

				case ID256:
					mRetentionIdFormat = 'L' + mRetentionIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public EntityIdEncoding getRetentionIdEncoding()
		{
			final EntityIdEncoding retentionIdEncoding;
			String idEncoding = mRetentionIdFormat.substring(1);

			if (idEncoding.equals("16"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE16;
			}
			else if (idEncoding.equals("64"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE64;
			}
			else if (idEncoding.equals("85"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE85;
			}
			else
			{
				throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}

			return retentionIdEncoding;
		}

		public void setRetentionIdEncoding(final EntityIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(final AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public EntityId getEntityId()
		{
			return mEntityId;
		}

		public void setEntityId(final EntityId value)
		{
			mEntityId = value;
		}

		public Long getHandle()
		{
			return mHandle;
		}

		public void setHandle(final Long value)
		{
			mHandle = value;
		}
	}

	static class EntityRetentionOpenRsp implements IConvertible
	{
		// Response meta information.
		public int mVersion;           // version of the response.
		public int mId;              // identifier of the response.

		// Response data.
		public Long mHandle;           // handle of the collection whose retention data is accessed.
		public ReadRetentionData[] mRetentionData; // entity-specific retention data.

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			String h = reader.getAttribute("h");
			mHandle = (null == h) ? null : Long.valueOf(UlongConverter.toLongValue(h));

			ArrayList<ReadRetentionData> retentionData = new ArrayList<>();
			while (reader.hasMoreChildren())
			{
				reader.moveDown();
				String nodeName = reader.getNodeName();

				if (nodeName.equals("erd"))
				{
					retentionData.add((ReadRetentionData)context.convertAnother(
							this, ReadRetentionData.class));
				}

				reader.moveUp();
			}

			mRetentionData = retentionData.toArray(
					new ReadRetentionData[retentionData.size()]);
		}

		public int getVersion()
		{
			return mVersion;
		}

		public int getId()
		{
			return mId;
		}

		public Long getHandle()
		{
			return mHandle;
		}

		public List<ReadRetentionData> getRetentionData()
		{
			List<ReadRetentionData> result;

			if (null != mRetentionData &&
					0 != mRetentionData.length)
			{
				result = new ArrayList<>(mRetentionData.length);
				for (ReadRetentionData data : mRetentionData)
				{
					result.add(new ReadRetentionData(data));
				}
			}
			else
			{
				result = new ArrayList<>();
			}

			return result;
		}
	}

	// Close write and write entity-specific retention.
	static class EntityRetentionCloseReq implements IConvertible
	{
		// Request meta information.
		public int mVersion;			// version of the request.
		public int mId;				// identifier of the request.

		// Request attributes.
		public String mOperation;		// commit or abort the write access to the entity-specific
		// retention (commit or abort).
		public long mHandle;			// handle of the collection whose retention data shall be
		// written.
		public String mRetentionIdFormat;// format of the entity ID used for the retention data of
		// the collection.
		public AuditTrailMessage mAuditTrailMsg;// audit trail (optional).

		// Entity retention data.
		public WriteRetentionData[] mRetentionData; // entity-specific retention data.

		public EntityRetentionCloseReq(final RetentionOperation operation,
				final long handle,
				final EntityIdType retentionIdType,
				final EntityIdEncoding retentionIdEncoding,
				final List<WriteRetentionData> data,
				final AuditTrailMessage auditTrailMessage)
		{
			mVersion = 1;
			mId = 0;
			mOperation = null;
			mHandle = handle;
			mRetentionIdFormat = "L16";
			mAuditTrailMsg = null;
			mRetentionData = null;

			setOperation(operation);
			setRetentionIdType(retentionIdType);
			setRetentionIdEncoding(retentionIdEncoding);
			setRetentionData(data);
			setAuditTrailMessage(auditTrailMessage);
		}

		public void marshal(final HierarchicalStreamWriter writer, final MarshallingContext context)
		{
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("op", mOperation);
			writer.addAttribute("h", UlongConverter.toString(mHandle));

			if (null != mRetentionIdFormat)
			{
				writer.addAttribute("ie", mRetentionIdFormat);
			}

			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			if (null != mRetentionData)
			{
				for (final WriteRetentionData retentionData : mRetentionData)
				{
					writer.startNode("erd");
					context.convertAnother(retentionData);
					writer.endNode();
				}
			}
		}

		public void unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context)
		{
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

		public RetentionOperation getOperation()
		{
			final RetentionOperation operation;

			if (mOperation.equalsIgnoreCase("A"))
			{
				operation = RetentionOperation.ABORT;
			}
			else if (mOperation.equalsIgnoreCase("C"))
			{
				operation = RetentionOperation.COMMIT;
			}
			else
			{
				throw new IllegalArgumentException("Invalid retention operation.");
			}

			return operation;
		}

		public void setOperation(final RetentionOperation value)
		{
			switch (value)
			{
				case ABORT:
					mOperation = "A";
					break;

				case COMMIT:
					mOperation = "C";
					break;

				default:
					throw new IllegalArgumentException("Invalid retention operation.");
			}
		}

		public long getHandle()
		{
			return mHandle;
		}

		public void setHandle(final long value)
		{
			mHandle = value;
		}

		public EntityIdType getRetentionIdType()
		{
			final EntityIdType retentionIdType;

			switch (mRetentionIdFormat.charAt(0))
			{
				case 'L':
					retentionIdType = EntityIdType.ID256;
					break;

				case 'S':
					retentionIdType = EntityIdType.ID192;
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}

			return retentionIdType;
		}

		public void setRetentionIdType(final EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					mRetentionIdFormat = 'S' + mRetentionIdFormat.substring(1);
					break;

				case ID256:
					mRetentionIdFormat = 'L' + mRetentionIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		public EntityIdEncoding getRetentionIdEncoding()
		{
			final EntityIdEncoding retentionIdEncoding;
			final String idEncoding = mRetentionIdFormat.substring(1);

			if (idEncoding.equals("16"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE16;
			}
			else if (idEncoding.equals("64"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE64;
			}
			else if (idEncoding.equals("85"))
			{
				retentionIdEncoding = EntityIdEncoding.BASE85;
			}
			else
			{
				throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}

			return retentionIdEncoding;
		}

		public void setRetentionIdEncoding(final EntityIdEncoding value)
		{
			switch (value)
			{
				case BASE16:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "16";
					break;

				case BASE64:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "64";
					break;

				case BASE85:
					mRetentionIdFormat = mRetentionIdFormat.charAt(0) + "85";
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier encoding.");
			}
		}

		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		public void setAuditTrailMessage(final AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		public List<WriteRetentionData> getRetentionData()
		{
			List<WriteRetentionData> result;

			if (null != mRetentionData &&
					0 != mRetentionData.length)
			{
				result = new ArrayList<>(mRetentionData.length);
				for (final WriteRetentionData data : mRetentionData)
				{
					result.add(new WriteRetentionData(data));
				}
			}
			else
			{
				result = null;
			}

			return result;
		}

		public void setRetentionData(final List<WriteRetentionData> value)
		{
			if (null != value &&
					0 != value.size())
			{
				mRetentionData = new WriteRetentionData[value.size()];
				for (int i = 0; i < value.size(); ++i)
				{
					mRetentionData[i] = new WriteRetentionData(value.get(i));
				}
			}
			else
			{
				mRetentionData = null;
			}
		}
	}

	static class EntityRetentionCloseRsp implements IConvertible
	{
		public int mVersion;
		public int mId;		
		public ReadRetentionData[] mRetentionData;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// child nodes
			ArrayList<ReadRetentionData> retentionData = new ArrayList<ReadRetentionData>();

			while (reader.hasMoreChildren())
			{
				// commence to the child node
				reader.moveDown();

				String nodeName = reader.getNodeName();

				if (nodeName.equals("erd"))
				{
					retentionData.add((ReadRetentionData)context.convertAnother(this, ReadRetentionData.class));
				}

				reader.moveUp();
			}

			mRetentionData = retentionData.toArray(new ReadRetentionData[retentionData.size()]);
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 * 
		 * @return Version.
		 */
		public int getVersion() 
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 * 
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets copies of the retention data entries.
		 *
		 * @return A new list, empty when no data was read.
		 */
		public List<ReadRetentionData> getRetentionData()
		{
			List<ReadRetentionData> result;
			
			if (null != mRetentionData && 0 != mRetentionData.length)
			{
				result = new ArrayList<ReadRetentionData>(mRetentionData.length);
				for (ReadRetentionData rd : mRetentionData)
				{
					result.add(new ReadRetentionData(rd));
				}
			}
			else
			{
				result = new ArrayList<ReadRetentionData>();
			}
			
			return result;
		}
	}

	/**
	 * Open retention end point.
	 */
	static class EntityCheckOutReq implements IConvertible
	{
		public int mVersion = 1;
		public int mId = 0;
		public String mEntityIdFormat;
		public Integer mSequence;
		public AuditTrailMessage mAuditTrailMsg = null;
		public EntityId mEntityId;

		/**
		 * Creates a default endpoint retention request instance.
		 */
		public EntityCheckOutReq()
		{
			mEntityId = new EntityId();
			mSequence = null;
			// default identifier representation
			mEntityIdFormat = "L16";
		}

		/**
		 * Creates a customized endpoint retention request instance.
		 * 
		 * @param idKind Kind of endpoint identifier.
		 * @param interchangeId Interchange identifier.
		 * @param idType Type of endpoint identifier.
		 * @param idEncoding Encoding of endpoint identifier.
		 * @param sequence Sequence number (attribute 'se').
		 * @param comment Additional comment (audit trail).
		 */			
		public EntityCheckOutReq(
			   final EntityIdKind idKind,
			   final String interchangeId,
			   final EntityIdType idType,
			   final EntityIdEncoding idEncoding,
			   final Integer sequence,
			   final AuditTrailMessage comment)
		{
			mEntityId = new EntityId(idKind, interchangeId);
			mSequence = sequence;
			// default identifier representation
			mEntityIdFormat = "L16";
			this.setIdType(idType);
			this.setIdEncoding(idEncoding);
			this.setAuditTrailMessage(comment);
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// required
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// optional
			if (null != mEntityIdFormat)
			{
				writer.addAttribute("ie", mEntityIdFormat);
			}

			if (null != mSequence)
			{
				writer.addAttribute("se", XmlConvert.toString(mSequence, true));
			}

			// child node for end point audit trail message
			if (null != mAuditTrailMsg)
			{
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			// child node for end point identifier
			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return Version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Sets the type of entity identifier.
		 *
		 * @param value The identifier type.
		 */
		public void setIdType(EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					mEntityIdFormat = 'S' + mEntityIdFormat.substring(1);
					break;

				case ID256:
					mEntityIdFormat = 'L' + mEntityIdFormat.substring(1);
					break;

				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		/**
		 * Sets the encoding type of entity identifier.
		 *
		 * @param value The identifier encoding.
		 */
		public void setIdEncoding(EntityIdEncoding value)
		{
			switch (value)
			{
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

		/**
		 * Gets a sequence number.
		 *
		 * @return The sequence number, or null if none is set.
		 */
		public Integer getSequence()
		{
			return mSequence;
		}

		/**
		 * Gets an optional comment that becomes part of the retention audit trail.
		 *
		 * @return The message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets an optional comment that becomes part of the retention audit trail.
		 *
		 * @param value The message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		/**
		 * Gets the entity identifier.
		 *
		 * @return The identifier of the target end point.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	/**
	 * Open retention end point.
	 */
	static class EntityCheckOutRsp implements IConvertible
	{
		public int mVersion;
		public int mId;
		public EntityId mEntityId;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// child nodes
			while (reader.hasMoreChildren())
			{
				// commence to the child node
				reader.moveDown();

				String nodeName = reader.getNodeName();

				if (nodeName.equals("id"))
				{
					mEntityId = (EntityId)context.convertAnother(this, EntityId.class);
				}

				reader.moveUp();
			}
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return Version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the identifier of open end point.
		 *
		 * @return Entity identifier.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	/**
	 * Close retention end point.
	 */
	static class EntityCheckInReq implements IConvertible
	{
		static final BitVector32.Section mSectionDiscard = BitVector32.createSection((short)1);
		static final BitVector32.Section mSectionReplace = BitVector32.createSection((short)1, mSectionDiscard);
		static final BitVector32.Section mSectionPosition = BitVector32.createSection((short)15, mSectionReplace);

		public BitVector32 mBits;
		public int mVersion = 1;
		public int mId = 0;
		public int mFlags = 0;
		public String mComment;
		public String mEntityIdFormat;
		public AuditTrailMessage mAuditTrailMsg;
		public EntityId mEntityId;

		/**
		 * Creates default close retention endpoint request instance.
		 */
		public EntityCheckInReq()
		{
			mComment = null;
			mEntityIdFormat = "L16";
			mAuditTrailMsg = null;
			mEntityId = new EntityId();
			mBits = new BitVector32(0);
		}

		/**
		 * Creates a customized retention endpoint request instance.
		 * 
		 * @param idKind Kind of endpoint identifier.
		 * @param interchangeId Interchange identifier.
		 * @param flags Flags.
		 * @param state State.
		 * @param comment Comment.
		 * @param idType Type of endpoint identifier.
		 * @param idEncoding Encoding of endpoint identifier.
		 * @param amlComment Audit trail comment.
		 */
		public EntityCheckInReq(
			  EntityIdKind idKind,
			  String interchangeId,
			  Set<EntityCheckInFlags> flags,
			  short state,
			  String comment,
			  EntityIdType idType,
			  EntityIdEncoding idEncoding,
			  AuditTrailMessage amlComment)
		{
			mComment = comment;
			// default identifier representation
			mEntityIdFormat = "L16";
			mAuditTrailMsg = null;
			mEntityId = new EntityId(idKind, interchangeId);
			mBits = new BitVector32(0);
			setFlags(flags);
			setPosition(state);
			setIdType(idType);
			setIdEncoding(idEncoding);
			setAuditTrailMessage(amlComment);
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// required
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			writer.addAttribute("fl", UintConverter.toString(mFlags));
			// optional
			if (null != mComment)
			{
				writer.addAttribute("de", mComment);
			}

			if (null != mEntityIdFormat)
			{
				writer.addAttribute("ie", mEntityIdFormat);
			}

			// child nodes
			if (null != mAuditTrailMsg)
			{
				// commence to the child node "am"
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			writer.startNode("id");
			context.convertAnother(mEntityId);
			writer.endNode();
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return The attribute value.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets checkin specific flags value.
		 *
		 * @return The set flags.
		 */
		public Set<EntityCheckInFlags> getFlags()
		{
			Set<EntityCheckInFlags> flags = EnumSet.noneOf(EntityCheckInFlags.class);

			if (0 != mBits.getValue(mSectionDiscard))
			{
				flags.add(EntityCheckInFlags.DISCARD);
			}

			if (0 != mBits.getValue(mSectionReplace))
			{
				flags.add(EntityCheckInFlags.REPLACE);
			}

			return flags;
		}

		/**
		 * Sets checkin specific flags value.
		 *
		 * @param value The flags to set; null leaves the bits unchanged.
		 */
		public void setFlags(Set<EntityCheckInFlags> value)
		{
			if (null != value)
			{
				// set flags value
				mBits.setValue(mSectionDiscard, value.contains(EntityCheckInFlags.DISCARD) ? 1 : 0);
				mBits.setValue(mSectionReplace, value.contains(EntityCheckInFlags.REPLACE) ? 1 : 0);
			}

			mFlags = mBits.getData();
		}

		/**
		 * Gets the "state" value describing the next processing step for the identified item.
		 *
		 * @return The state value. Custom values to indicate a state of processing may be
		 * defined by applications.
		 */
		public short getPosition()
		{
			return (short)mBits.getValue(mSectionPosition);
		}

		/**
		 * Sets the "state" value describing the next processing step for the identified item.
		 *
		 * @param value The state value. Custom values to indicate a state of processing may be
		 * defined by applications.
		 */
		public void setPosition(short value)
		{
			mBits.setValue(mSectionPosition, value);
			mFlags = mBits.getData();
		}

		/**
		 * Gets an optional comment that becomes part of the retention audit trail.
		 *
		 * @return The comment.
		 */
		public String getComment()
		{
			return mComment;
		}

		/**
		 * Sets an optional comment that becomes part of the retention audit trail.
		 *
		 * @param value The comment.
		 */
		public void setComment(String value)
		{
			mComment = value;
		}

		/**
		 * Gets an optional comment that becomes part of the retention audit trail.
		 *
		 * @return The message.
		 */
		public AuditTrailMessage getAuditTrailMessage()
		{
			return mAuditTrailMsg;
		}

		/**
		 * Sets an optional comment that becomes part of the retention audit trail.
		 *
		 * @param value The message.
		 */
		public void setAuditTrailMessage(AuditTrailMessage value)
		{
			mAuditTrailMsg = (null == value) ? null : new AuditTrailMessage(value);
		}

		/**
		 * Gets the entity identifier of open end point.
		 *
		 * @return Entity identifier.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}

		/**
		 * Gets the type of entity identifier.
		 *
		 * @return The identifier type.
		 */
		public EntityIdType getIdType()
		{
			switch (mEntityIdFormat.charAt(0))
			{
				case 'L':
					return EntityIdType.ID256;
				case 'S':
					return EntityIdType.ID192;
				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		/**
		 * Sets the type of entity identifier.
		 *
		 * @param value The value.
		 */
		public void setIdType(EntityIdType value)
		{
			switch (value)
			{
				case ID192:
					mEntityIdFormat = 'S' + mEntityIdFormat.substring(1);
					break;
				case ID256:
					mEntityIdFormat = 'L' + mEntityIdFormat.substring(1);
					break;
				default:
					throw new IllegalArgumentException("Invalid entity identifier type.");
			}
		}

		/**
		 * Gets the encoding type of entity identifier.
		 *
		 * @return The identifier encoding.
		 */
		public EntityIdEncoding getIdEncoding()
		{
			String specificType = mEntityIdFormat.substring(1);

			if (0 == specificType.compareTo("16"))
			{
				return EntityIdEncoding.BASE16;
			}
			else if (0 == specificType.compareTo("64"))
			{
				return EntityIdEncoding.BASE64;
			}
			else if (0 == specificType.compareTo("85"))
			{
				return EntityIdEncoding.BASE85;
			}

			throw new IllegalArgumentException("Invalid entity identifier encoding.");
		}

		/**
		 * Sets the encoding type of entity identifier.
		 *
		 * @param value The type.
		 */
		public void setIdEncoding(EntityIdEncoding value)
		{
			switch (value)
			{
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

	/**
	 * Close retention end point.
	 */
	static class EntityCheckInRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		public EntityId mEntityId;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));

			// child nodes
			while (reader.hasMoreChildren())
			{
				// commence to the child node
				reader.moveDown();

				String nodeName = reader.getNodeName();

				if (nodeName.equals("id"))
				{
					mEntityId = (EntityId)context.convertAnother(this, EntityId.class);
				}

				reader.moveUp();
			}
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return The attribute value.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}

		/**
		 * Gets the entity identifier of open end point.
		 *
		 * @return Entity identifier.
		 */
		public EntityId getEntityId()
		{
			return mEntityId;
		}
	}

	/****************************************************************************
	 * Object Transfer (OT) messages
	 ***************************************************************************/

	static class ObjectTransferReq implements IConvertible
	{
		public int mVersion = 1;
		public int mId = 0;

		public AuditTrailMessage mAuditTrailMsg = null;
		public List<EntityId> mEntityIds = new ArrayList<EntityId>();
		public PropertyStub mProperty;

		/**
		 * Creates a customized input property transfer request instance.
		 * 
		 * @param idKind Kind of source identifiers.
		 * @param sourceIds Source identifiers.
		 * @param destIdKind Kind of destination identifier.
		 * @param destId Destination identifier.
		 * @param propertyKey Property key.
		 * @param codedDescriptions Coded descriptions, used only if there is one per source identifier.
		 * @param amTrailComment Audit trail entry comment.
		 */			
		public ObjectTransferReq(
				EntityIdKind idKind,
				List<String> sourceIds,
				EntityIdKind destIdKind,
				String destId,
				String propertyKey,
				@Nullable List<String> codedDescriptions,
				 AuditTrailMessage amTrailComment)
		{
			if (null != sourceIds)
			{
				if (null != codedDescriptions && sourceIds.size() == codedDescriptions.size())
				{
					for (int i = 0; i < sourceIds.size(); i++)
					{
						mEntityIds.add(new EntityId(idKind, sourceIds.get(i), codedDescriptions.get(i)));
					}
				}
				else
				{
					for (String id : sourceIds)
					{
						mEntityIds.add(new EntityId(idKind, id));
					}
				}
			}

			// add destination identifier after the source identifiers
			mEntityIds.add(new EntityId(destIdKind, destId));

			// add target property
			mProperty = new PropertyStub(propertyKey, null);

			// apply audit trail message
			mAuditTrailMsg = (null == amTrailComment) ? null : new AuditTrailMessage(amTrailComment);
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			// required
			writer.addAttribute("v", UintConverter.toString(mVersion));
			writer.addAttribute("id", UintConverter.toString(mId));
			// child nodes
			if (null != mAuditTrailMsg)
			{
				// commence to the child node "am"
				writer.startNode("am");
				context.convertAnother(mAuditTrailMsg);
				writer.endNode();
			}

			// add entity identifiers
			for (EntityId entityId : mEntityIds)
			{
				writer.startNode("id");
				context.convertAnother(entityId);
				writer.endNode();
			}

			if (null != mProperty)
			{
				writer.startNode("pr");
				context.convertAnother(mProperty);
				writer.endNode();
			}
		}
	
		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			throw new UnsupportedOperationException("Deserialization is not supported.");
		}
	}

	static class ObjectTransferRsp implements IConvertible
	{
		public int mVersion;
		public int mId;

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#marshal(com.thoughtworks.xstream.io.HierarchicalStreamWriter, com.thoughtworks.xstream.converters.MarshallingContext)
		 */
		@Override
		public void marshal(HierarchicalStreamWriter writer, MarshallingContext context)
		{
			throw new UnsupportedOperationException("Serialization is not supported.");
		}

		/* (non-Javadoc)
		 * @see com.renlador.imisarc.client.G1XmlTraffic.IConvertible#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader, com.thoughtworks.xstream.converters.UnmarshallingContext)
		 */
		@Override
		public void unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context)
		{
			// attributes
			mVersion = UintConverter.toIntValue(reader.getAttribute("v"));
			mId = UintConverter.toIntValue(reader.getAttribute("id"));
		}

		/**
		 * Gets the version of XML object description implemented by
		 * the invoked G1 service.
		 *
		 * @return Version.
		 */
		public int getVersion()
		{
			return mVersion;
		}

		/**
		 * Gets a value that may be used by the messaging protocol to
		 * correlate request and response messages.
		 *
		 * @return Identifier.
		 */
		public int getId()
		{
			return mId;
		}
	}

}
