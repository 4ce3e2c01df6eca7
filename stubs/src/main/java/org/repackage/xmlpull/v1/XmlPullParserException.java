/*
 * Stand-in for the repackaged XmlPull API (org.xmlpull.v1.XmlPullParserException, renamed into org.repackage).
 * The SOAP envelope turns the parser's own exception into this one, so the app's catch blocks see it.
 */
package org.repackage.xmlpull.v1;

public class XmlPullParserException extends org.xmlpull.v1.XmlPullParserException
{
	public XmlPullParserException(String message)
	{
		super(message);
	}

	public XmlPullParserException(String message, org.xmlpull.v1.XmlPullParser parser, Throwable cause)
	{
		super(message, parser, cause);
	}
}
