package com.evberel.changelog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import androidx.core.text.HtmlCompat;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * The app's change log, read from the raw resource changelog.xml: a changelog element holding one
 * release element per version (attribute version, newest first), each holding change elements.
 */
public class ChangeLog
{
	private static final String XmlRelease = "release";
	private static final String XmlChange = "change";
	private static final String XmlVersion = "version";

	private final Context mContext;

	public ChangeLog()
	{
		// The application context is kept, so the instance does not hold an activity; the dialog
		// gets its own activity context.
		mContext = AppContext.mContext;
	}

	/**
	 * @param activity the activity that shows the dialog
	 * @return a dialog that shows the whole change log
	 */
	public AlertDialog getFullLogDialog(Context activity)
	{
		return new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.changelog_full_title))
				.setMessage(HtmlCompat.fromHtml(getLog(), HtmlCompat.FROM_HTML_MODE_LEGACY))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	/**
	 * @return the change log as HTML: a bold version line, then its changes as bullet lines
	 */
	String getLog()
	{
		StringBuilder html = new StringBuilder();
		try (InputStream in = mContext.getResources().openRawResource(R.raw.changelog))
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
			{
				if (event != XmlPullParser.START_TAG)
				{
					continue;
				}
				if (XmlRelease.equals(parser.getName()))
				{
					// Every release after the first is set off by an empty line.
					if (html.length() > 0)
					{
						html.append("<br/>");
					}
					// A missing version attribute becomes the text null instead of throwing;
					// escaping keeps markup in a version as plain text.
					html.append("<b>").append(TextUtils.htmlEncode(String.valueOf(parser.getAttributeValue(null, XmlVersion)))).append("</b><br/>");
				}
				else if (XmlChange.equals(parser.getName()))
				{
					// nextText moves the parser to the change's end tag; a change holding nested
					// tags throws and ends the reading.
					html.append("&#8226; ").append(TextUtils.htmlEncode(parser.nextText().trim())).append("<br/>");
				}
			}
		}
		catch (Exception e)
		{
			// A missing or broken resource is only logged; what was built so far is returned,
			// possibly an empty string.
			SIGNificantLog.w("ChangeLog, reading the change log failed", e);
		}
		return html.toString();
	}
}
