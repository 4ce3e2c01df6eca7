/*
 * Turns a Uri into the parts needed to reach a server and builds a URL prefix from them. splitUri
 * reads protocol, server, port, path and folder name from the Uri's query parameters, falls back
 * to the Uri's own scheme, host and port, and returns them in a Bundle.
 * createUrlPreFromQueryParameters joins those Bundle entries into a prefix ending in
 * "/WorkstepController.". getServerFromURL works on a plain URL string instead and cuts out the
 * host part. decodeIntoOutput builds the literal strings that splitUri compares against and uses
 * as defaults, and all methods write to the static counters at the top of the class.
 */
package com.evberel.helper;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.state.IndexHolder;
import com.evberel.pdf.forms.PdfFormFieldValueBool;
import com.evberel.ui.AbstractDalnedorSigningActivity;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepModification;

/**
 * Helper methods for url handling.
 */
public class UrlUtils {

    // State and data of the string decoder and its control flow counters
    private static int sScratchIndexA;
    private static int sScratchIndexB = 1;
    private static int sFlowCounter = 1;
    private static int sFlowCheck = 0;
    /**
     * Passed unchanged to every decodeValue call, together with the per-call key and the index of
     * each character.
     */
    private static long encodedSeed = 2009074978917979604L;
    /**
     * Read by decodeIntoOutput, where each call reads length entries starting at offset.
     */
    private static char [] encodedChars = new char[] {
    };


    /**
     * Builds the WorkstepController url prefix from the parts of the uri
     *
     * @param uri
     *         The url uri
     * @return protocol, server, port and path followed by the WorkstepController prefix
     */
    public static String createUrlPreFromQueryParameters(final Uri uri) {
        // Every key read below comes from splitUri. "port" already holds either ":" followed by
        // the number or an empty string, so it can be appended to the server directly.
        final Bundle uriContent = splitUri(uri);

        final String protocol = uriContent.getString("protocol");
        final String server = uriContent.getString("server");
        final String port = uriContent.getString("port");
        String path = uriContent.getString("path");
        // ist Path gültig? Slash am Anfang?
        path = CheckString.addSlash2Path(path);
        final String urlPre = protocol + "://" + server + port + path + "/WorkstepController.";
        int flow = sFlowCounter + 57;
        sFlowCheck = flow % 128;
        int flowParity = flow % 2;
        return urlPre;
    }

    /**
     * Splits the key uri in protocol, server, port, path and folder name.
     *
     * @return The key uri parts as a bundle.
     */
    public static Bundle splitUri(final Uri uri) {
        // The query parameter "protocol" replaces the scheme whenever it is present. It also
        // replaces the scheme when the scheme matches the app's own URL scheme, in which case a
        // missing parameter leaves protocol null until the default is applied further down.
        String protocol = uri.getScheme();
        String protocolFromParam = uri.getQueryParameter("protocol");
        if ((protocol != null && protocol.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme)) || protocolFromParam != null) {
            protocol = protocolFromParam;
        }
        // An explicit "server" parameter wins, and the host prefix checks below run only when that
        // parameter is absent.
        String server = uri.getQueryParameter("server");
        if (server == null) {
            server = uri.getHost();
            Object[] decodedPrefix = new Object[1];
            // The decoded prefix is compared against the start of the host. On a match, the
            // protocol is replaced by a second decoded value and the matched text is removed from
            // the host.
            decodeIntoOutput((char) (TextUtils.lastIndexOf("", '0', 0) + 1),
                    ViewConfiguration.getMaximumDrawingCacheSize() >> 24,
                    Color.rgb(0, 0, 0) + 16777221, decodedPrefix);

            if (server.startsWith(((String) decodedPrefix[0]).intern())) {
                int flow = sFlowCheck + 103;
                sFlowCounter = flow % 128;
                int flowParity = flow % 2;
                Object[] decodedProtocol = new Object[1];
                decodeIntoOutput((char) (59255 - TextUtils.indexOf("", "", 0)),
                        (ViewConfiguration.getScrollDefaultDelay() >> 16) + 5,
                        View.MeasureSpec.getMode(0) + 4, decodedProtocol);
                protocol = ((String) decodedProtocol[0]).intern();
                float complexToFloat = TypedValue.complexToFloat(0);
                Object[] decodedReplace = new Object[1];
                decodeIntoOutput((char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
                        ViewConfiguration.getMaximumDrawingCacheSize() >> 24,
                        ExpandableListView.getPackedPositionChild(0L) + 6, decodedReplace);
                // replaceFirst treats its first argument as a regular expression and removes only
                // the first match.
                server = server.replaceFirst(((String) decodedReplace[0]).intern(), "");
            } else {
                // Only when the first prefix does not match is a second prefix tried, and it has
                // its own protocol value and removal text.
                Object[] decodedOtherPrefix = new Object[1];
                decodeIntoOutput((char) (34496 - (ViewConfiguration.getEdgeSlop() >> 16)),
                        (ViewConfiguration.getScrollBarSize() >> 8) + 9,
                        (ViewConfiguration.getWindowTouchSlop() >> 8) + 6, decodedOtherPrefix);
                if (server.startsWith(((String) decodedOtherPrefix[0]).intern())) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    Object[] decodedProtocol = new Object[1];
                    decodeIntoOutput((char) ((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) - 1),
                            14 - TextUtils.lastIndexOf("", '0', 0),
                            4 - TextUtils.indexOf("", '0'), decodedProtocol);
                    protocol = ((String) decodedProtocol[0]).intern();
                    Object[] decodedReplace = new Object[1];
                    decodeIntoOutput((char) (ExpandableListView.getPackedPositionGroup(0L) + 34496),
                            9 - (ViewConfiguration.getScrollBarSize() >> 8),
                            5 - TextUtils.lastIndexOf("", '0', 0, 0), decodedReplace);
                    server = server.replaceFirst(((String) decodedReplace[0]).intern(), "");
                }
            }
        }

        // A protocol still missing at this point, whether from neither source or from the
        // app-scheme case above, gets a decoded default value.
        if (protocol == null) {
            int flow = sFlowCheck + 107;
            sFlowCounter = flow % 128;
            int flowParity = flow % 2;
            float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            Object[] decodedProtocol = new Object[1];
            decodeIntoOutput((char) ((complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 59255),
                    TextUtils.indexOf("", "", 0, 0) + 5,
                    3 - ExpandableListView.getPackedPositionChild(0L), decodedProtocol);
            protocol = ((String) decodedProtocol[0]).intern();
        }

        // Getting port variable.
        int beforePort = 0;
        String ssPort;
        try {
            // A missing parameter makes Integer.valueOf throw, as does text that is not a number,
            // and either case falls back to the Uri's own port, which is -1 when the Uri has none.
            beforePort = Integer.valueOf(uri.getQueryParameter("port"));
        } catch (Exception exception) {
            SIGNificantLog.w("Significant", "createUrlPreFromQueryParameters: Konnte URL_KEY_PORT nicht auslesen.", exception);
            beforePort = uri.getPort();
        }
        // Only a positive port is shown. For example "8443" gives ":8443", while 0, a negative
        // number or -1 give "". The raw number is still stored under "portnumber".
        if (beforePort > 0) {
            ssPort = ":" + beforePort;
        } else {
            ssPort = "";
        }

        // Getting path variable.
        String ssPath = uri.getQueryParameter("path");
        // A path made only of whitespace counts as empty. Any other value is kept as given,
        // without trimming.
        if ( (ssPath == null) || (TextUtils.isEmpty(ssPath.trim())) ) {
            ssPath = "";
        }

        // Stays null when the Uri has no FolderName parameter, and the null is stored as is.
        String ssFolderName = uri.getQueryParameter("FolderName");

        final Bundle uriReturnContent = new Bundle();
        uriReturnContent.putString("server", server);
        uriReturnContent.putString("path", ssPath);
        uriReturnContent.putString("port", ssPort);
        uriReturnContent.putInt("portnumber", beforePort);
        uriReturnContent.putString("protocol", protocol);
        uriReturnContent.putString("FolderName", ssFolderName);
        int flow = sFlowCounter + 15;
        sFlowCheck = flow % 128;
        int flowParity = flow % 2;
        return uriReturnContent;
    }

    /**
     * Returns "" for a null or empty URL and for a URL without the protocol separator. Otherwise
     * it returns the text between the separator and the first ':' after it, or the first '/' when
     * there is no ':', or the end of the string when there is neither.
     */
    public static String getServerFromURL(final String url) {
        int flow = sFlowCounter + 59;
        sFlowCheck = flow % 128;
        String server = "";
        if (flow % 2 == 0) {
            if (url == null) return "";
        } else {
            int trap = 44 / 0;
            if (url == null) return "";
        }
        if (!url.isEmpty()) {
            final StringBuilder urlSB = new StringBuilder(url.trim());
            // The input is trimmed before searching, so surrounding whitespace does not shift the
            // indices.
            int afterprotocol = urlSB.indexOf(WebService.PROTOCOL_SEPARATOR);
            if (afterprotocol < 0) return "";
            int beforeport = urlSB.indexOf(":", afterprotocol + WebService.PROTOCOL_SEPARATOR.length());
            // With no port colon after the separator, the server ends at the next slash instead.
            if (beforeport < 0) {
                int portFlow = sFlowCheck + 5;
                sFlowCounter = portFlow % 128;
                beforeport = urlSB.indexOf("/", portFlow % 2 == 0 ? afterprotocol >> WebService.PROTOCOL_SEPARATOR.length() : afterprotocol + WebService.PROTOCOL_SEPARATOR.length());
                // no path after the server: the server runs to the end
                if (beforeport < 0) beforeport = urlSB.length();
            }
            // For example, text after the separator of "host:443/doc", "host/doc" or "host" yields
            // "host" in each case.
            server = urlSB.substring(afterprotocol + WebService.PROTOCOL_SEPARATOR.length(), beforeport);
            flow = sFlowCounter + 95;
            sFlowCheck = flow % 128;
            int flowParity = flow % 2;
        }
        return server;
    }

    /**
     * Decodes length chars of the encoded table, starting at offset, into a String stored in out[0].
     */
    private static void decodeIntoOutput(
        char key,
        int offset,
        int length,
        Object[] out) {
        // The holder's shortValue is the loop index for both passes, and it is moved forward only
        // through WorkstepModification.advance.
        IndexHolder adapter = new IndexHolder();
        // The first pass maps table entry offset+i through decodeValue using the position i, the
        // shared seed and this call's key.
        long[] decoded = new long[length];
        for (adapter.shortValue= 0; adapter.shortValue < length; ) {
            decoded[adapter.shortValue] = (AbstractDalnedorSigningActivity.decodeValue(PdfFormFieldValueBool.toCodeValue(encodedChars[adapter.shortValue + offset]), adapter.shortValue, encodedSeed, key));
            WorkstepModification.advance(adapter, adapter);
            sScratchIndexB = (sScratchIndexA + 7) % 128;
        }
        // The second pass narrows each long to a char. The result is stored in out[0], and callers
        // cast it to String and intern it.
        char[] raw = new char[length];
        adapter.shortValue= 0;
        while (adapter.shortValue< length) {
            int flow = sScratchIndexA + 67;
            sScratchIndexB = flow % 128;
            if (flow % 2 == 0) {
                raw[adapter.shortValue] = ((char) decoded[adapter.shortValue]);
                WorkstepModification.advance(adapter, adapter);
                throw null;
            } else {
                raw[adapter.shortValue] = ((char) decoded[adapter.shortValue]);
                WorkstepModification.advance(adapter, adapter);
            }
        }
        out[0] = new String(raw);
    }

}
