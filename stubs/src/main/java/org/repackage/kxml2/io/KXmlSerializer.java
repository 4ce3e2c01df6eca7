/*
 * Stand-in for the repackaged kXML 2 serializer: kxml2's own org.kxml2.io.KXmlSerializer, seen as the
 * repackaged XmlSerializer that the SOAP model and the app's Marshal classes take.
 */
package org.repackage.kxml2.io;

import org.repackage.xmlpull.v1.XmlSerializer;

public class KXmlSerializer extends org.kxml2.io.KXmlSerializer implements XmlSerializer
{
}
