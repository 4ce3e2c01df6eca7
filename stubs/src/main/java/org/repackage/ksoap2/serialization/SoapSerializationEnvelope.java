/*
 * Stand-in for ksoap2's SoapSerializationEnvelope (repackaged into org.repackage). It writes a SOAP request
 * (header elements, then the body: a SoapObject, its properties as child elements) and reads a SOAP response into SoapObject/SoapPrimitive trees, or into the classes mapped with
 * addMapping, over kxml2's pull parser and serializer. Types: String, Boolean, Integer, Long, Double,
 * Float, byte[] (base64), SoapObject, KvmSerializable, a mapped class's Marshal; null is written as
 * xsi:nil. With dotNet set, child elements take the namespace of their parent (document/literal).
 */
package org.repackage.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.kobjects.base64.Base64;
import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.ksoap2.SoapFault;
import org.repackage.kxml2.io.KXmlParser;
import org.repackage.kxml2.io.KXmlSerializer;
import org.repackage.kxml2.kdom.Element;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope
{
	/** Child elements are qualified with their parent's namespace, as .NET services expect. */
	public boolean dotNet;

	private final Map<String, Class<?>> classesByQName = new HashMap<>();
	private final Map<Class<?>, Marshal> marshalsByClass = new HashMap<>();

	public SoapSerializationEnvelope(int version)
	{
		super(version);
	}

	public void addMapping(String namespace, String name, Class<?> clazz, Marshal marshal)
	{
		classesByQName.put(qName(namespace, name), clazz);
		if (marshal != null)
			marshalsByClass.put(clazz, marshal);
	}

	public void addMapping(String namespace, String name, Class<?> clazz)
	{
		addMapping(namespace, name, clazz, null);
	}

	private static String qName(String namespace, String name)
	{
		return "{" + (namespace == null ? "" : namespace) + "}" + name;
	}

	/**
	 * The first property of the response body; a SOAP fault is thrown.
	 */
	public Object getResponse() throws SoapFault
	{
		if (bodyIn instanceof SoapFault)
			throw (SoapFault) bodyIn;
		// Only the first property is returned; ksoap2 returns a Vector of all of them when there
		// are several.
		if (bodyIn instanceof KvmSerializable && ((KvmSerializable) bodyIn).getPropertyCount() > 0)
			return ((KvmSerializable) bodyIn).getProperty(0);
		return null;
	}

	// ---------------------------------------------------------------- writing

	/** Writes the whole envelope as UTF-8 to the stream. */
	public void write(OutputStream out) throws IOException
	{
		KXmlSerializer writer = new KXmlSerializer();
		writer.setOutput(out, "UTF-8");
		write(writer);
		writer.flush();
	}

	public void write(XmlSerializer writer) throws IOException
	{
		writer.setPrefix("i", xsi);
		writer.setPrefix("d", xsd);
		writer.setPrefix("v", env);
		writer.startTag(env, "Envelope");
		if (headerOut != null)
		{
			writer.startTag(env, "Header");
			for (Element element : headerOut)
				writeElement(writer, element);
			writer.endTag(env, "Header");
		}
		writer.startTag(env, "Body");
		if (bodyOut != null)
		{
			SoapObject body = (SoapObject) bodyOut;
			if (dotNet && body.getNamespace() != null)
				writer.setPrefix("", body.getNamespace());
			writer.startTag(body.getNamespace(), body.getName());
			writeObjectBody(writer, body);
			writer.endTag(body.getNamespace(), body.getName());
		}
		writer.endTag(env, "Body");
		writer.endTag(env, "Envelope");
	}

	/** Writes a kdom header element; attributes without a name or value are left out. */
	private void writeElement(XmlSerializer writer, org.kxml2.kdom.Element element) throws IOException
	{
		writer.startTag(element.getNamespace(), element.getName());
		for (int i = 0; i < element.getAttributeCount(); i++)
		{
			String name = element.getAttributeName(i);
			String value = element.getAttributeValue(i);
			if (name != null && name.length() > 0 && value != null)
				writer.attribute(element.getAttributeNamespace(i), name, value);
		}
		for (int i = 0; i < element.getChildCount(); i++)
		{
			Object child = element.getChild(i);
			if (child instanceof org.kxml2.kdom.Element)
				writeElement(writer, (org.kxml2.kdom.Element) child);
			else if (child instanceof String)
				writer.text((String) child);
		}
		writer.endTag(element.getNamespace(), element.getName());
	}

	/**
	 * Writes the properties of the object as child elements, each named by its PropertyInfo. A property
	 * that gets no name is left out.
	 */
	public void writeObjectBody(XmlSerializer writer, KvmSerializable object) throws IOException
	{
		Hashtable<?, ?> table = new Hashtable<>();
		String parentNamespace = writer.getNamespace();
		for (int i = 0; i < object.getPropertyCount(); i++)
		{
			PropertyInfo info = new PropertyInfo();
			object.getPropertyInfo(i, table, info);
			if (info.name == null)
				continue;
			String namespace = info.namespace != null ? info.namespace : dotNet ? parentNamespace : "";
			writer.startTag(namespace, info.name);
			writeValue(writer, object.getProperty(i));
			writer.endTag(namespace, info.name);
		}
	}

	private void writeValue(XmlSerializer writer, Object value) throws IOException
	{
		// No xsi:type is written here; ksoap2 adds one to each value unless implicitTypes is set.
		Marshal marshal = value == null ? null : marshalsByClass.get(value.getClass());
		// Null is written as xsi:nil; ksoap2 writes xsi:null below VER12 and xsi:nil from VER12
		// on.
		if (value == null)
			writer.attribute(xsi, "nil", "true");
		else if (marshal != null)
			marshal.writeInstance(writer, value);
		else if (value instanceof KvmSerializable)
			writeObjectBody(writer, (KvmSerializable) value);
		else if (value instanceof byte[])
			writer.text(Base64.encode((byte[]) value));
		else
			writer.text(value.toString());
	}

	// ---------------------------------------------------------------- reading

	/** Reads a whole response envelope from the stream (encoding from the XML declaration, else UTF-8). */
	public void parse(InputStream in) throws IOException, XmlPullParserException
	{
		KXmlParser parser = new KXmlParser();
		try
		{
			parser.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(in, null);
		}
		catch (org.xmlpull.v1.XmlPullParserException e)
		{
			throw new XmlPullParserException(e.getMessage(), parser, e);
		}
		parse(parser);
	}

	/**
	 * Reads a response envelope; the parser must process namespaces. Fills bodyIn (a SoapFault for a Fault
	 * element); the header is skipped.
	 */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		try
		{
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, env, "Envelope");
			parser.nextTag();
			if (parser.getEventType() == XmlPullParser.START_TAG && "Header".equals(parser.getName()))
			{
				// ksoap2 keeps the header elements in headerIn; here they are dropped.
				skip(parser);
				parser.nextTag();
			}
			parser.require(XmlPullParser.START_TAG, env, "Body");
			bodyIn = null;
			while (parser.nextTag() == XmlPullParser.START_TAG)
			{
				boolean fault = env.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
				Object read = read(parser, null);
				if (bodyIn == null)
					bodyIn = fault ? new SoapFault((SoapObject) read) : read;
			}
		}
		catch (XmlPullParserException e)
		{
			throw e;
		}
		catch (org.xmlpull.v1.XmlPullParserException | RuntimeException e)
		{
			throw new XmlPullParserException(String.valueOf(e.getMessage()), parser, e);
		}
	}

	/**
	 * Reads the element at the parser's start tag up to its end tag. The type comes from the property
	 * (expected), else from xsi:type or the element's name if mapped, else from the content: child
	 * elements give a SoapObject, text a SoapPrimitive, nothing an empty SoapObject.
	 */
	private Object read(XmlPullParser parser, PropertyInfo expected) throws IOException, org.xmlpull.v1.XmlPullParserException
	{
		// href and id references are not followed here, unlike ksoap2, which resolves them.
		if ("true".equals(parser.getAttributeValue(xsi, "nil")) || "true".equals(parser.getAttributeValue(xsi, "null")))
		{
			skip(parser);
			return null;
		}
		Class<?> type = expected != null && expected.type instanceof Class ? (Class<?>) expected.type : null;
		if (type == null || type == Object.class)
			type = mappedType(parser);
		if (type != null && type != Object.class && type != SoapObject.class)
			return readTyped(parser, type, expected);
		return readUnknown(parser);
	}

	private Class<?> mappedType(XmlPullParser parser)
	{
		String xsiType = parser.getAttributeValue(xsi, "type");
		if (xsiType != null)
		{
			int colon = xsiType.indexOf(':');
			String namespace = colon < 0 ? parser.getNamespace("") : parser.getNamespace(xsiType.substring(0, colon));
			Class<?> mapped = classesByQName.get(qName(namespace, xsiType.substring(colon + 1)));
			if (mapped != null)
				return mapped;
		}
		return classesByQName.get(qName(parser.getNamespace(), parser.getName()));
	}

	private Object readUnknown(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException
	{
		String namespace = parser.getNamespace();
		String name = parser.getName();
		StringBuilder text = new StringBuilder();
		SoapObject object = null;
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG)
		{
			if (event == XmlPullParser.TEXT)
				text.append(parser.getText());
			else if (event == XmlPullParser.START_TAG)
			{
				if (object == null)
					object = new SoapObject(namespace, name);
				PropertyInfo info = new PropertyInfo();
				info.name = parser.getName();
				info.namespace = parser.getNamespace();
				info.value = read(parser, null);
				if (info.value != null)
					info.type = info.value.getClass();
				object.addProperty(info);
			}
		}
		if (object != null)
			return object;
		if (text.length() == 0)
			return new SoapObject(namespace, name);
		return new SoapPrimitive(text.toString());
	}

	private Object readTyped(XmlPullParser parser, Class<?> type, PropertyInfo expected)
			throws IOException, org.xmlpull.v1.XmlPullParserException
	{
		Marshal marshal = marshalsByClass.get(type);
		if (marshal != null)
		{
			int depth = parser.getDepth();
			Object value = marshal.readInstance((XmlPullParser) parser, parser.getNamespace(), parser.getName(),
					expected);
			// A Marshal may leave the element unread: the rest of it is skipped.
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth)
				skip(parser);
			return value;
		}
		if (KvmSerializable.class.isAssignableFrom(type))
			return readSerializable(parser, type);
		String text = readText(parser);
		if (type == String.class)
			return text;
		if (type == byte[].class)
			return Base64.decode(text);
		// Boolean.valueOf gives false for "1"; ksoap2 reads both "1" and "true" as true.
		if (type == Boolean.class)
			return Boolean.valueOf(text.trim());
		if (type == Integer.class)
			return Integer.valueOf(text.trim());
		if (type == Long.class)
			return Long.valueOf(text.trim());
		if (type == Double.class)
			return Double.valueOf(text.trim());
		if (type == Float.class)
			return Float.valueOf(text.trim());
		return new SoapPrimitive(text);
	}

	/**
	 * Fills a new instance of the class from the child elements, each by the property of the same name.
	 * A child that no property names is added to a list class, else skipped.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private Object readSerializable(XmlPullParser parser, Class<?> type) throws IOException, org.xmlpull.v1.XmlPullParserException
	{
		KvmSerializable object;
		try
		{
			object = (KvmSerializable) type.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException("cannot create " + type.getName(), e);
		}
		Hashtable table = new Hashtable();
		while (parser.nextTag() == XmlPullParser.START_TAG)
		{
			String child = parser.getName();
			int index = -1;
			PropertyInfo info = null;
			for (int i = 0; i < object.getPropertyCount() && index < 0; i++)
			{
				info = new PropertyInfo();
				object.getPropertyInfo(i, table, info);
				if (child.equals(info.name))
					index = i;
			}
			// A child that no property names is skipped here, or added to a List; ksoap2 throws
			// "Unknown Property" unless avoidExceptionForUnknownProperty is set.
			if (index >= 0)
				object.setProperty(index, read(parser, info));
			else if (object instanceof List)
			{
				Object value = read(parser, null);
				((List) object).add(value instanceof SoapPrimitive ? value.toString() : value);
			}
			else
				skip(parser);
		}
		return object;
	}

	/** The text of the element (child elements are skipped); the parser ends on its end tag. */
	private static String readText(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException
	{
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG)
		{
			if (event == XmlPullParser.TEXT)
				text.append(parser.getText());
			else if (event == XmlPullParser.START_TAG)
				skip(parser);
		}
		return text.toString();
	}

	/** Skips from a start tag to its end tag. */
	private static void skip(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException
	{
		int depth = 1;
		while (depth > 0)
		{
			int event = parser.next();
			if (event == XmlPullParser.START_TAG)
				depth++;
			else if (event == XmlPullParser.END_TAG)
				depth--;
		}
	}
}
