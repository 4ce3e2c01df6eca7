package com.evberel.ui;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.cipher.state.CipherState;
import com.htc.pen.PenEvent;
import com.evberel.enums.InputMode;
import com.evberel.handler.LocationHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.SyncTimeHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Calculate;
import com.evberel.helper.Fonts;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature_sdk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import repackage.okhttp3.OkHttpClient;

public class DocumentImage extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnDragListener, View.OnTouchListener, ActivityCompat.OnRequestPermissionsResultCallback
{
    //region Static Fields And Properties

    private static int stateIndexB;
    private static int stateIndexA;

    private static long decodeKey;
    static void resetDecodeKey() {
        decodeKey = -3502548033913501448L;
    }

    private static int decodeStateA = 1;
    private static int decodeStateB;

    /**
     * Decodes an encoded string and stores the result in outObject[0].
     */
    private static void decryptInto(String inObject, int i, Object[] outObject) {
        int stateIndexB1 = ((decodeStateA + 117) % 128);
        decodeStateB = stateIndexB1;
        char[] charArray = inObject != null ? inObject.toCharArray() : null;
        CipherState state = new CipherState();
        long mixedKey = decodeKey ^ 0xd2ac55c0f29ff960L;
        char[] decoded = CipherState.prepare(mixedKey, charArray, i);
        state.highBound = 4;
        while (state.highBound < decoded.length) {
            state.lowBound = state.highBound - 4;
            decoded[state.highBound] = PenEvent.a(decoded[state.highBound] ^ decoded[state.highBound % 4], state.lowBound, decodeKey);
            OkHttpClient.Builder.b(state, state);
            int stateIndexB2 = ((decodeStateB + 89) % 128);
            decodeStateA = stateIndexB2;
        }
        outObject[0] = new String(decoded, 4, decoded.length - 4);
    }

    //endregion

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        int stateIndexA1 = ((stateIndexB + 63) % 128);
        stateIndexA = stateIndexA1;

        // A null key carries no preference to react to, so the method returns before the lock
        // pattern handler is notified.
        if (key == null) {
            int stateIndexA2 = ((stateIndexA1 + 23) % 128);
            stateIndexB = stateIndexA2;
            return;
        }

        // Both button preferences affect the same workstep icons, so either change triggers a
        // refresh of their visibility.
        if (key.equals(getResources().getString(R.string.pref_key_show_sync_button)) ||
                key.equals(getResources().getString(R.string.pref_key_actionbar_finish_reject_buttons))) {
            setWorkstepIconsVisibility(true);
        } else if (key.equals(getResources().getString(R.string.pref_key_autosync))) {
            // Changing the autosync switch or its interval both restart the sync timer service so
            // it uses the new values.
            SyncTimeHandler.updateSyncTimerService();
        } else {
            int stateIndexB3 = ((stateIndexA + 75) % 128);
            stateIndexB = stateIndexB3;
            if (key.equals(getResources().getString(R.string.pref_key_autosync_intervall))) {
                SyncTimeHandler.updateSyncTimerService();
            } else {
                if (key.equals(getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling))) {
                    int stateIndexA4 = stateIndexB + 79;
                    stateIndexA = stateIndexA4 % 128;
                    if (stateIndexA4 % 2 != 0) {
                        throw null;
                    }
                    // The scrolling direction is applied only when a document view exists;
                    // otherwise the stored preference is read when a view is next set up.
                    if (AppMembers.sDocumentView != null) {
                        int stateIndexA5 = ((stateIndexB + 33) % 128);
                        stateIndexA = stateIndexA5;
                        AppMembers.sDocumentView.setScrollingDirection(prefs.getBoolean(
                                getResources().getString(R.string.pref_key_document_viewer_use_vertical_scrolling),
                                getResources().getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling)));
                    }
                } else if (key.equals(getResources().getString(R.string.pref_key_use_location))) {
                    // The value is read back from the preferences rather than from the key alone,
                    // so location updates follow the stored on/off state.
                    if (!AppContext.mPreferences.getBoolean(
                            AppContext.mResources.getString(R.string.pref_key_use_location),
                            AppContext.mResources.getBoolean(R.bool.pref_default_location_use))) {
                        LocationHandler.onStop();
                    } else {
                        LocationHandler.startLocationUpdates();
                    }
                }
            }
        }
        // The lock pattern handler sees every changed key, including those handled above.
        LockPatternHandler.onSharedPreferenceChanged(AppContext.mPreferences.getPreferences(), key);
    }

    private Timer mAlarmTimer_OverlayActionBar = null;

    public static boolean isRTL() {
        int stateIndexA1 = ((stateIndexB + 13) % 128);
        stateIndexA = stateIndexA1;
        if (AppContext.mResources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            int stateIndexA2 = ((stateIndexB + 7) % 128);
            stateIndexA = stateIndexA2;
            return true;
        }
        return false;
    }

    public void setActionAndNavigationBarVisibility(boolean visible) {
        int stateIndexA1 = ((stateIndexB + 21) % 128);
        stateIndexA = stateIndexA1;
        if (visible) {
            getSupportActionBar().show();
            int actionbarHeight = (int) AppContext.mResources.getDimension(androidx.appcompat.R.dimen.abc_action_bar_default_height_material);

            // Only the overlay configurations auto-hide; when neither overlay flag is set, the
            // action bar is shown with no timer and stays visible.
            if ((AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) || (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar))) {
                if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)
                        && NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                    // With the overlay action bar, the drawer is pushed down by the action bar
                    // height so the bar does not cover it; the margin is reset to zero when the
                    // bar hides.
                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, actionbarHeight, 0, 0);
                    int stateIndexB4 = ((stateIndexA + 17) % 128);
                    stateIndexB = stateIndexB4;
                }
                if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
                    showNavigationBar();
                }

                // Cancelling and purging the previous timer keeps an older hide from firing while
                // the bars are shown again; the timer is then replaced, because a cancelled Timer
                // cannot schedule new tasks.
                if (mAlarmTimer_OverlayActionBar != null) {
                    mAlarmTimer_OverlayActionBar.cancel();
                    mAlarmTimer_OverlayActionBar.purge();
                }

                mAlarmTimer_OverlayActionBar = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, so the action bar and system UI
                        // changes are posted to the UI thread of the current activity.
                        AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
                                    getSupportActionBar().hide();
                                    if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null)
                                        NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, 0, 0, 0);
                                }

                                // Without a document view the mode counts as None, so the
                                // navigation bar may still be hidden.
                                InputMode curInputMode = InputMode.None;
                                if (AppMembers.sDocumentView != null)
                                    curInputMode = AppMembers.sDocumentView.getActInputMode();

                                // The navigation bar is hidden again only when no input is active
                                // or the document is locked; during other input modes it stays
                                // visible.
                                if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar) &&
                                        (curInputMode == InputMode.None || curInputMode == InputMode.DocumentLock)) {
                                    hideNavigationBar();
                                }
                            }
                        });
                    }
                };
                // The hide task runs once after the configured delay; any earlier pending task was
                // cancelled above, so each show restarts the countdown instead of stacking several
                // hides.
                mAlarmTimer_OverlayActionBar.schedule(timerTask, AppContext.mResources.getInteger(R.integer.pref_default_overlay_actionbar_visible_millis));
            }
        } else {
            getSupportActionBar().hide();
            if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_actionbar)) {
                int stateIndexB7 = ((stateIndexA + 85) % 128);
                stateIndexB = stateIndexB7;
                if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                    NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setMargin(0, 0, 0, 0);
                }
            }

            InputMode curInputMode;
            if (AppMembers.sDocumentView == null) {
                curInputMode = InputMode.None;
            } else {
                int stateIndexA3 = ((stateIndexB + 121) % 128);
                stateIndexA = stateIndexA3;
                curInputMode = AppMembers.sDocumentView.getActInputMode();
                if (stateIndexA3 % 2 != 0) {
                    int divide = 73 / 0;
                }
            }

            if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
                // Same rule as the delayed hide: any input mode other than None or DocumentLock
                // keeps the navigation bar visible and the method returns early.
                if (curInputMode != InputMode.None) {
                    int stateIndexB8 = ((stateIndexA + 101) % 128);
                    stateIndexB = stateIndexB8;
                    if (curInputMode != InputMode.DocumentLock) {
                        return;
                    }
                }
                hideNavigationBar();
            }
        }
    }

    public void showNavigationBar() {
        int stateIndexA1 = ((stateIndexB + 35) % 128);
        stateIndexA = stateIndexA1;
        try {
            // Setting only the immersive flag drops the hide-navigation flag, which brings the
            // navigation bar back.
            findViewById(android.R.id.content).setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE);
        } catch (Exception e) {
            // A failure is only logged; the bars keep their current state.
            SIGNificantLog.e("Showing navigation bar again failed!", e);
            return;
        }
        int stateIndexA2 = ((stateIndexB + 113) % 128);
        stateIndexA = stateIndexA2;
        if (stateIndexA2 % 2 != 0) {
            int divide = 81 / 0;
        }
    }

    public void hideNavigationBar() {
        int stateIndexA1 = ((stateIndexB + 73) % 128);
        stateIndexA = stateIndexA1;
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        if (AppContext.mResources.getBoolean(R.bool.pref_default_use_overlay_navigation_bar)) {
            int stateIndexA2 = ((stateIndexB + 77) % 128);
            stateIndexA = stateIndexA2;
            // Immersive together with hide-navigation keeps the bar hidden until the user swipes
            // from the edge; without the overlay setting only low-profile mode is used.
            flags = stateIndexA2 % 2 != 0 ? 24829 : View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        try {
            findViewById(android.R.id.content).setSystemUiVisibility(flags);
        } catch (Exception e) {
            SIGNificantLog.e("Hiding navigation bar failed!", e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int stateIndexB1 = ((stateIndexA + 65) % 128);
        stateIndexB = stateIndexB1;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SIGNificantLog.d("DocumentImage: onRequestPermissionsResult");
        PermissionsHandler.sharedInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        int stateIndexA2 = ((stateIndexB + 71) % 128);
        stateIndexA = stateIndexA2;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        int stateIndexB1 = ((stateIndexA + 45) % 128);
        stateIndexB = stateIndexB1;
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        NavigationDrawerHandler.sharedInstance().onMultiWindowModeChanged(isInMultiWindowMode);
        if (stateIndexB1 % 2 == 0) {
            int divide = 89 / 0;
        }
        int stateIndexA2 = ((stateIndexB + 63) % 128);
        stateIndexA = stateIndexA2;
    }

    public void showInfoGuide()
    {
        // The info guide is shown only once all required permissions are granted, only outside the
        // standalone app, and only while its preference is enabled.
        if (PermissionsHandler.sharedInstance().areAllRequiredPermissionsGranted(this)) {
            int stateIndexB1 = ((stateIndexA + 93) % 128);
            stateIndexB = stateIndexB1;
            if (stateIndexB1 % 2 == 0) {
                AppContext.isStandaloneApp();
                ((Object) null).hashCode();
                throw null;
            }
            if (!AppContext.isStandaloneApp() && AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_showinfoguide),
                    getResources().getBoolean(R.bool.pref_default_showinfoguide))) {
                BufferedReader reader = null;
                InputStream stream = getResources().openRawResource(R.raw.infoguide);
                try {
                    reader = new BufferedReader(new InputStreamReader(stream));
                    // The buffer is sized from available(), and a single read fills it; the whole
                    // raw resource is treated as one text block.
                    byte[] buffer = new byte[stream.available()];
                    stream.read(buffer);

                    AppMembers.sInfoGuide = new SpannableString(new String(buffer));
                    // Web URLs in the guide text become clickable links before the dialog is
                    // shown.
                    Linkify.addLinks(AppMembers.sInfoGuide, Linkify.WEB_URLS);
                    if (AppMembers.sInfoGuide != null) {
                        int stateIndexA4 = ((stateIndexB + 43) % 128);
                        stateIndexA = stateIndexA4;
                        if (stateIndexA4 % 2 == 0) {
                            showDialog(12);
                        } else {
                            showDialog(121);
                        }
                    }
                    stream.close();
                } catch (IOException e) {
                    // On a read failure no dialog is shown; the reader is still closed by the
                    // finally block.
                    e.printStackTrace();
                    return;
                } finally {
                    GeneralUtils.closeQuietly(reader);
                }

                int stateIndexB5 = ((stateIndexA + 55) % 128);
                stateIndexB = stateIndexB5;
                if (stateIndexB5 % 2 == 0) {
                    ((Object) null).hashCode();
                    throw null;
                }
            }
        }
    }

    /**
     * This class listens to the selection of a font.
     */
    public class FontSelectListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            EditText textinputcontrol = findViewById(R.id.textinput);
            Button normalButton = findViewById(R.id.boldButton);
            Button italicButton = findViewById(R.id.italicButton);
            String[] fontNameArray = getResources().getStringArray(R.array.font_namesValuesArray);
            String[] fontfamilyNameArray = getResources().getStringArray(R.array.font_familynameValuesArray);
            Typeface boldTypeface = normalButton.getTypeface();
            Typeface italicTypeface = italicButton.getTypeface();

            int style = 0;
            try {
                // The style is built as a Typeface style value: 1 is bold, adding ITALIC gives 3
                // for bold italic. The buttons' current typefaces stand for the toggle state.
                if ((boldTypeface != null) && boldTypeface.isBold()) {
                    style = 1;
                }
                if ((italicTypeface != null) && italicTypeface.isItalic()) {
                    style += Typeface.ITALIC;
                }
            } catch (Exception e) {
                SIGNificantLog.e("Significant", "DocumentImage, FontSelectListener, onItemSelected, bei italic/bold, exception: " + e.getLocalizedMessage(), e);
            }

            // Both resource arrays are indexed by the same spinner position, so they must have the
            // same length and order.
            String selectedFont = fontNameArray[position];
            String fontfamilyName = fontfamilyNameArray[position];
            Typeface selectedTypeface = Fonts.getFontFromFontFamilyName(fontfamilyName, style);
            textinputcontrol.setTypeface(selectedTypeface);

            // the font name is stored on the text input for later use (creating the
            // textannotation)
            textinputcontrol.setTag(R.id.TypefaceFontName, selectedFont);
            textinputcontrol.setTag(R.id.FontfamilyName, fontfamilyName);

            // modify selected text annotation according to the selected font.
            if (AppMembers.sDocumentView.mAktTextAnno.mTypefaceString != null && (!AppMembers.sDocumentView.isAktTextAnnotationSelected() ||
                    !AppMembers.sDocumentView.mAktTextAnno.mTypefaceString.equalsIgnoreCase(selectedFont)) && AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                // The modification time is updated only when the font family really changes, not
                // when the name differs only in case.
                if (fontfamilyName != null && !fontfamilyName.isEmpty() && !fontfamilyName.equals(AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName)) {
                    AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                }

                AppMembers.sDocumentView.mAktTextAnno.mPaint.setTypeface(selectedTypeface);
                AppMembers.sDocumentView.mAktTextAnno.mTypefaceString = selectedFont;
                AppMembers.sDocumentView.mAktTextAnno.mFontfamilyName = fontfamilyName;
                // Text rectangles are rebuilt because a new typeface changes the glyph widths and
                // line breaks.
                AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                AppMembers.sDocumentView.invalidate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * This class listens to the selection of a font size.
     */
    public class FontSizeSelectListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            int[] fontSizeArray = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);
            int selectedFontSize;
            // A position outside the size array falls back to the default font size instead of
            // throwing.
            if (position < 0 || position >= fontSizeArray.length) {
                selectedFontSize = AppContext.mResources.getInteger(R.integer.pref_default_text_annotation_fontsize);
            } else {
                selectedFontSize = fontSizeArray[position];
            }

            if (AppMembers.sDocumentView.getCurView() != null) {
                // Sizes are compared in whole pixels after converting points at the document DPI,
                // so a selection that rounds to the current size changes nothing.
                if ((!(AppMembers.sDocumentView.isAktTextAnnotationSelected())) || (Math.round(AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) !=
                        Math.round(Calculate.Points2Pixel(selectedFontSize, WorkstepDocumentHandler.mWorkstepDocument.getCurrentDPI())))) {
                    if (AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                        float newTextSize = Calculate.Points2Pixel(selectedFontSize, AppMembers.sDocumentView.getCurView().mDPI);
                        // Changes smaller than 0.1 pixels update the size but not the modification
                        // time.
                        if (Math.abs(newTextSize - AppMembers.sDocumentView.mAktTextAnno.mDocTextSize) >= 0.1) {
                            AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                        }

                        AppMembers.sDocumentView.mAktTextAnno.mDocTextSize = newTextSize;
                        // The screen size is the document size times the current zoom, e.g. 20 px
                        // at scale 1.5 draws at 30 px.
                        AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize = AppMembers.sDocumentView.mAktTextAnno.mDocTextSize * TouchImageView.getScaleFromMatrix(AppMembers.sDocumentView.getCurMatrix());
                        AppMembers.sDocumentView.mAktTextAnno.mPaint.setTextSize(AppMembers.sDocumentView.mAktTextAnno.mOldScreenTextSize);
                        AppMembers.sDocumentView.mAktTextAnno.generateAllTextRects();
                        AppMembers.sDocumentView.invalidate();
                    }
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * This class listens to the selection of a font color.
     */
    public class FontColorSelectListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            EditText textinputcontrol = (EditText) findViewById(R.id.textinput);
            int[] fontColorArray = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
            // The position indexes the predefined palette directly, so the color spinner must list
            // colors in the same order.
            int selectedFontColor = fontColorArray[position];
            textinputcontrol.setTextColor(selectedFontColor);

            // modify selected text annotation according to the selected color.
            if (AppMembers.sDocumentView.mAktTextAnno.mPaint != null
                    && (!AppMembers.sDocumentView.isAktTextAnnotationSelected()
                    || AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor() != selectedFontColor)
                    && AppMembers.sDocumentView.isAktTextAnnotationSelected()) {
                // The timestamp is updated only when the color differs from the current paint
                // color.
                if (selectedFontColor != AppMembers.sDocumentView.mAktTextAnno.mPaint.getColor()) {
                    AppMembers.sDocumentView.mAktTextAnno.mLocalTimeInUtc = new Date();
                }
                AppMembers.sDocumentView.mAktTextAnno.mPaint.setColor(selectedFontColor);
                AppMembers.sDocumentView.invalidate();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }
}
