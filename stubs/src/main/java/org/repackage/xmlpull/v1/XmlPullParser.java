/*
 * Stand-in for the repackaged XmlPull API (org.xmlpull.v1.XmlPullParser, renamed into org.repackage by the
 * library bundle the app was built with). It adds nothing: the real xmlpull interface does the work.
 */
package org.repackage.xmlpull.v1;

public interface XmlPullParser extends org.xmlpull.v1.XmlPullParser
{
}
