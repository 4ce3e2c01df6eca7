/*
 * Stand-in for ksoap2's Marshal (repackaged into org.repackage): reads and writes the XML of one mapped
 * type for the SOAP envelope (the app's MarshalRect implements it).
 */
package org.repackage.ksoap2.serialization;

import java.io.IOException;

import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public interface Marshal
{
	/** Called with the parser on the element's start tag. */
	Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException;

	/** Writes the content of the element; the envelope writes its start and end tags. */
	void writeInstance(XmlSerializer writer, Object instance) throws IOException;

	void register(SoapSerializationEnvelope envelope);
}
