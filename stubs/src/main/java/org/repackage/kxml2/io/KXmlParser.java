/*
 * Stand-in for the repackaged kXML 2 pull parser: kxml2's own org.kxml2.io.KXmlParser, seen as the
 * repackaged XmlPullParser that the SOAP model and the app's Marshal classes take.
 */
package org.repackage.kxml2.io;

import org.repackage.xmlpull.v1.XmlPullParser;

public class KXmlParser extends org.kxml2.io.KXmlParser implements XmlPullParser
{
}
