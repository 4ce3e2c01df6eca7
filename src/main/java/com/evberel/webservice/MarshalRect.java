/*
 * Registers a ksoap2 marshaller that maps the PdfRectangle type to Rect. It writes a Rect by
 * handing it to the envelope, which then serializes the object's four KvmSerializable properties.
 */
package com.evberel.webservice;

import java.io.IOException;

import org.repackage.ksoap2.serialization.KvmSerializable;
import org.repackage.ksoap2.serialization.Marshal;
import org.repackage.ksoap2.serialization.PropertyInfo;
import org.repackage.ksoap2.serialization.SoapSerializationEnvelope;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class MarshalRect implements Marshal {
    /**
     * Set by either register overload; writeInstance writes nothing while it is still null.
     */
    SoapSerializationEnvelope meinSoapSerializationEnvelope;

    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected) throws IOException, XmlPullParserException {
    	Rect result = new Rect();
    	return result;
    }

    /**
     * Maps PdfRectangle in the given namespace, whereas the one-argument overload uses the
     * envelope's xsd namespace.
     */
    public void register(SoapSerializationEnvelope androidSoapSerializationEnvelope, String namespace) {
    	androidSoapSerializationEnvelope.addMapping(namespace, "PdfRectangle", Rect.class, this);
    	meinSoapSerializationEnvelope = androidSoapSerializationEnvelope;
    }
    
    @Override
    public void register(SoapSerializationEnvelope androidSoapSerializationEnvelope) {
        androidSoapSerializationEnvelope.addMapping(androidSoapSerializationEnvelope.xsd, "PdfRectangle", Rect.class, this);
        meinSoapSerializationEnvelope = androidSoapSerializationEnvelope;
    } 

	/**
	 * The instance must be KvmSerializable, otherwise the cast throws ClassCastException.
	 */
	@Override
	public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
		if (meinSoapSerializationEnvelope != null) {
			meinSoapSerializationEnvelope.writeObjectBody(writer, (KvmSerializable) instance);
		}
	}
}
