/*
 * Static, mutable state shared across the app: the web service and its session, intent-handling
 * flags, the document viewer, long-press coordinates, offline status and date-format settings.
 * init resets these fields to the same values as their declarations. The one exception is
 * sRequestHeaderProperties, which keeps its entries across init calls.
 */
package com.evberel.helper;

import android.text.SpannableString;

import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.webservice.WebService;
import com.evberel.webservice.WebServiceSession;

import java.util.HashMap;
import java.util.SimpleTimeZone;

public class AppMembers
{

    public static WebService sWebService = null;
    public static WebServiceCall sLastCall = null;
    /**
     * Not touched by init, so headers added here survive a reset.
     */
    public static HashMap<String, String> sRequestHeaderProperties = new HashMap<String, String>();
    public static TouchImageViewPager sDocumentView = null;
    public static boolean sOnActivityForResultCalled = false;

       public static boolean sIntentIsRunning = false; 
       public static boolean sAuthSetFromMe = false;
       public static boolean sOnlySupportedSigTypes = true;
       public static boolean sWorkstepIconsVisibility = false;
       public static String sCustomQueryParams = null;
       public static String sUrlKeySignificantScheme = null;
       public static SpannableString sInfoGuide = null;
       public static boolean sFinishAfterIntentProcessed = false;
       
    /**
     * Both coordinates start at -1 and init sets them back to -1.
     */
    public static float sLongPressX = -1;
    public static float sLongPressY = -1;
    
    public static WebServiceResult sOfflineResult = null;
    /**
     * Starts as offline and init sets it back to true.
     */
    public static boolean sIsOffline = true;
    
	public static String sSessionId = null;
    public static WebServiceSession sWebServiceSession = null;
    
	public static long sProductCreationDate = -1;

	/**
	 * Date and time with milliseconds and a literal T separator, with no zone designator in the
	 * pattern.
	 */
	public static String sSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	public static SimpleTimeZone sSimpleTimeZone = new SimpleTimeZone(2, "UTC");
	
	/**
	 * Mirrors the field initialisers. The time zone is rebuilt as a new object rather than reused.
	 */
	public static void init()
    {
        sWebService = null;
        sLastCall = null;
        sDocumentView = null;
        sOnActivityForResultCalled = false;
        sIntentIsRunning = false;
        sAuthSetFromMe = false;
        sOnlySupportedSigTypes = true;
        sWorkstepIconsVisibility = false;
        sCustomQueryParams = null;
        sUrlKeySignificantScheme = null;
        sInfoGuide = null;
        sFinishAfterIntentProcessed = false;
        sLongPressX = -1;
        sLongPressY = -1;
        sOfflineResult = null;
        sIsOffline = true;
        sSessionId = null;
        sWebServiceSession = null;
        sProductCreationDate = -1;
        sSimpleDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";
        sSimpleTimeZone = new SimpleTimeZone(2, "UTC");
    }
}
