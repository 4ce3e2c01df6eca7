/*
 * Holds the state of one freehand drawing session on a document page and carries its result
 * onward. That state is the pen and marker colors and widths, the marker-mode flag and the list of
 * annotations drawn so far. A session begins with openFreehandAnnotation, annotations come in
 * through addFreehandAnnotationToList, and updateFreehandAnnotationButtons keeps the undo, clear
 * and accept buttons in step with whether that list is empty. On accept, null points, empty
 * strokes and empty annotations are pruned. The rest either goes to the web service in a
 * background task or is applied locally: drawn into the page bitmap, or in standalone mode written
 * into a new PDF on a worker thread whose pages are then re-rendered. The save and restore methods
 * carry colors, widths, mode and the list across activity recreation.
 */
package com.evberel.handler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.FreehandAnnotationWidthSpinner;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.adapters.ColorListAdapter;
import com.evberel.ui.adapters.PenWidthAdapter;
import com.evberel.ui.dialog.ColorPickerDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One shared instance serves the whole process through sharedInstance; onDestroy drops it, so the
 * next sharedInstance call builds a fresh one with a blue pen and an empty list.
 */
public class FreehandAnnotationHandler
{
    /**
     * Created lazily by sharedInstance and reset to null by onDestroy.
     */
    private static FreehandAnnotationHandler sFreehandAnnotationHandler = null;
    /**
     * Annotations drawn in the current session; open, clear and accept each replace it with a new
     * list rather than emptying the old one, and its emptiness drives the enabled state of the
     * undo, clear and accept buttons.
     */
    private ArrayList<FreehandAnnotation> mFreehandAnnotations;
    /**
     * Normal pen color; getUsedColor returns it when marker mode is off, and it starts as blue in
     * sharedInstance.
     */
    private int mFreehandAnnotationUsedColor;
    /**
     * Marker color; getUsedColor returns it when marker mode is on, and it stays 0 until a setter
     * or onCreateSavedInstanceState assigns it.
     */
    private int mFreehandAnnotationUsedHighlightColor;
    /**
     * Normal pen width in the units of the freehand_annotation_pen_width resource array; stays 0
     * until set.
     */
    private int mFreehandAnnotationUsedWidth;
    /**
     * Marker width in the units of the freehand_annotation_highlightpen_width resource array;
     * stays 0 until set.
     */
    private int mFreehandAnnotationUsedHighlightWidth;
    @SuppressWarnings("FieldCanBeLocal")
    private final int BUTTON_ENABLED_ALPHA = 255;
    @SuppressWarnings("FieldCanBeLocal")
    private final int BUTTON_DISABLED_ALPHA = 125;
    /**
     * Both spinners are assigned from outside this class; setupGuiButtons calls setAdapter on each
     * without a null check, so they must be set before it runs.
     */
    public FreehandAnnotationWidthSpinner mFreehandPenWidthSpinner;
    public FreehandAnnotationWidthSpinner mFreehandHighlightPenWidthSpinner;
    private ImageButton mUndoFreehandAnnotButton;
    private ImageButton mClearFreehandAnnotButton;
    private ImageButton mAcceptFreehandAnnotButton;

    /**
     * Tapping this image opens either the simple popup list or the color picker dialog.
     */
    ImageView mFreehandAnnotationColorPalette;
    /**
     * Kept in a field so the list click listeners can dismiss the popup once a color is picked.
     */
    PopupWindow mColorSelectionPopup;
    /**
     * Popup list for normal pen colors, built in setupGuiButtons; its adapter is told the picked
     * color in setPickedColor.
     */
    ListView mSimplifiedColorPickerList;
    /**
     * Popup list for marker colors, built in setupGuiButtons; its adapter is told the picked color
     * in setPickedHighlightColor.
     */
    ListView mSimplifiedColorPickerHighlightList;

    /**
     * Chooses which color and width pair is active, which width spinner is shown, and which popup
     * list the palette opens.
     */
    boolean mUseMarkerMode;

    /**
     * Creates the instance on its first call, giving it an empty list and a blue pen; later calls
     * return that same object until onDestroy clears it.
     */
    public static FreehandAnnotationHandler sharedInstance()
    {
        if (sFreehandAnnotationHandler == null)
        {
            sFreehandAnnotationHandler = new FreehandAnnotationHandler();
            sFreehandAnnotationHandler.mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
            sFreehandAnnotationHandler.mFreehandAnnotationUsedColor = Color.BLUE;
        }
        return sFreehandAnnotationHandler;
    }

    /**
     * The document-view steps run only when a workstep document is loaded and the view has a
     * current page index of 0 or more; the mode, color, width and list reset below run in every
     * case.
     */
    public void openFreehandAnnotation(boolean useMarkerMode)
    {
        if (WorkstepDocumentHandler.mWorkstepDocument != null
            && AppMembers.sDocumentView != null
            && AppMembers.sDocumentView.getCurrentItem() >= 0)
        {
            // Hides the thumbnail strip while the freehand editor is open.
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
            {
                ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
            }
            // Turns off any pending text or picture rectangle creation and deselects the current
            // text annotation before switching the view into freehand mode.
            AppMembers.sDocumentView.mCreateNewAktRect = false;
            AppMembers.sDocumentView.mCreateNewPictureRect = false;
            AppMembers.sDocumentView.unsetAktTextAnnotation();
            AppMembers.sDocumentView.openFreehandAnnotation();
            //show hint
            SIGNificantToast.makeText(AppContext.mContext, R.string.hint_freehandannotation, Toast.LENGTH_LONG).show();
        }

        // The mode must be stored first, because each color setter only refreshes the spinner that
        // matches mUseMarkerMode.
        mUseMarkerMode = useMarkerMode;
        if(mUseMarkerMode)
        {
            setPickedHighlightColor(mFreehandAnnotationUsedHighlightColor);
        }
        else
        {
            setPickedColor(mFreehandAnnotationUsedColor);
        }

        // Re-applies the stored normal pen width to its spinner; the marker width is left as it
        // is.
        setPenWidth(mFreehandAnnotationUsedWidth);
        // A fresh list discards anything left from an earlier session, so the button update that
        // follows disables undo, clear and accept and sets spinner visibility for the chosen mode.
        mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
        updateFreehandAnnotationButtons();
    }

    /**
     * Stores the normal pen color and passes it to the width spinner preview only when marker mode
     * is off. The popup list adapter is also told the color; any exception from that cast or call
     * is printed and swallowed, so the stored color is set either way.
     */
    public void setPickedColor(int color)
    {
        mFreehandAnnotationUsedColor = color;
        if (mFreehandPenWidthSpinner != null && !mUseMarkerMode)
        {
            mFreehandPenWidthSpinner.setPenColor(color);
            mFreehandPenWidthSpinner.invalidate();
        }

        try
        {
            if (mSimplifiedColorPickerList != null
                    && mSimplifiedColorPickerList.getAdapter() != null)
            {
                ((ColorListAdapter)mSimplifiedColorPickerList.getAdapter()).setColor(mFreehandAnnotationUsedColor);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Marker counterpart of setPickedColor: it stores the marker color and recolors the marker
     * width spinner only while marker mode is on. Errors from the list adapter are printed and
     * swallowed.
     */
    public void setPickedHighlightColor(int color)
    {
        mFreehandAnnotationUsedHighlightColor = color;
        if (mFreehandHighlightPenWidthSpinner != null && mUseMarkerMode)
        {
            mFreehandHighlightPenWidthSpinner.setPenColor(color);
            mFreehandHighlightPenWidthSpinner.invalidate();
        }

        try
        {
            if (mSimplifiedColorPickerHighlightList != null
                    && mSimplifiedColorPickerHighlightList.getAdapter() != null)
            {
                ((ColorListAdapter)mSimplifiedColorPickerHighlightList.getAdapter()).setColor(mFreehandAnnotationUsedHighlightColor);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the active mode's color unchanged.
     */
    public int getUsedColor()
    {
    	return getUsedColor(false);
    }
    
    /**
     * Picks the marker or pen color by mode. When the flag is true, a color with RGB 248,248,255
     * is turned into pure white with the same alpha; for example argb(128,248,248,255) becomes
     * argb(128,255,255,255), and every other color passes through.
     */
    public int getUsedColor(boolean mbMightConvertWhite2WhiteSmoke)
    {
    	int aTmpPenColor = mUseMarkerMode ? mFreehandAnnotationUsedHighlightColor : mFreehandAnnotationUsedColor; 
    	
    	if (mbMightConvertWhite2WhiteSmoke)
    	{
        	if (aTmpPenColor == Color.argb(Color.alpha(aTmpPenColor), 248, 248, 255))
        	{
        		// convert to white
        		aTmpPenColor = Color.argb(Color.alpha(aTmpPenColor), 255, 255, 255);
        	}
    	}
    	
    	return aTmpPenColor;
    }

    public int getFreehandAnnotationColor()
    {
        return mFreehandAnnotationUsedColor;
    }

    public int getFreehandAnnotationHighlightColor()
    {
        return mFreehandAnnotationUsedHighlightColor;
    }

    /**
     * Returns the width of the active mode, so callers need not check marker mode themselves.
     */
    public int getUsedPenWidth()
    {
        return mUseMarkerMode ? mFreehandAnnotationUsedHighlightWidth : mFreehandAnnotationUsedWidth;
    }

    public int getFreehandAnnotationPenWidth()
    {
        return mFreehandAnnotationUsedWidth;
    }

    public int getFreehandAnnotationHighlightPenWidth()
    {
        return mFreehandAnnotationUsedHighlightWidth;
    }

    /**
     * Called from the width spinner listener, from openFreehandAnnotation and on restore; the
     * spinner is updated only if it has been assigned.
     */
    void setPenWidth(int width)
    {
        mFreehandAnnotationUsedWidth = width;
        if (mFreehandPenWidthSpinner != null)
        {
            mFreehandPenWidthSpinner.setPenWidth(width);
        }
    }

    /**
     * Called from the marker width spinner listener and on restore; the spinner is updated only if
     * it has been assigned.
     */
    void setHighlightPenWidth(int width)
    {
        mFreehandAnnotationUsedHighlightWidth = width;
        if (mFreehandHighlightPenWidthSpinner != null)
        {
            mFreehandHighlightPenWidthSpinner.setPenWidth(width);
        }
    }

    public boolean isMarkerModeUsed()
    {
        return mUseMarkerMode;
    }

    /**
     * Never returns null: a missing list is replaced by an empty one first.
     */
    public ArrayList<FreehandAnnotation> getCurrentFreehandAnnotations()
    {
        if (mFreehandAnnotations == null)
        {
            mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
        }
        return mFreehandAnnotations;
    }

    /**
     * Ignores null, and ignores an annotation already in the list as judged by contains, which
     * uses equals. The buttons are refreshed on every call, so the first real add enables undo,
     * clear and accept.
     */
    public void addFreehandAnnotationToList(FreehandAnnotation annotation)
    {
        if (mFreehandAnnotations == null)
        {
            mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
        }

        if (annotation != null &&
                !mFreehandAnnotations.contains(annotation))
        {
            mFreehandAnnotations.add(annotation);
        }
        updateFreehandAnnotationButtons();
    }

    /**
     * All three buttons share one flag, true when the list has at least one entry. Marker mode
     * shows the marker width spinner and hides the pen spinner, and the reverse applies otherwise.
     */
    private void updateFreehandAnnotationButtons()
    {
        boolean notEmpty = (mFreehandAnnotations != null && !mFreehandAnnotations.isEmpty());
        allowAcceptFreehandAnnotation(notEmpty);
        allowClearFreehandAnnotation(notEmpty);
        allowUndoFreehandAnnotation(notEmpty);
        if (mFreehandPenWidthSpinner != null)
        {
            mFreehandPenWidthSpinner.setVisibility(mUseMarkerMode ? View.GONE : View.VISIBLE);
        }
        if (mFreehandHighlightPenWidthSpinner != null)
        {
            mFreehandHighlightPenWidthSpinner.setVisibility(mUseMarkerMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The listener hears a negative result only when the view reports that it actually hid the
     * editor and a document is loaded. The list is cleared in every case.
     */
    public void cancelFreehandAnnotation()
    {
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.hideEditFreehandAnnotation())
        {
            if (WorkstepDocumentHandler.mWorkstepDocument != null)
            {
                SdkEventListenerWrapper.sharedInstance().onFreehandAnnotationResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), mUseMarkerMode, false);
            }
        }
        clearFreehandAnnotation();
    }

    /**
     * Closes the editor and gives every annotation of this accept the same timestamp. It then
     * hands the list to addFreehandAnnotation and clears the session before reporting the outcome.
     */
    void acceptFreehandAnnotation()
    {
        AppMembers.sDocumentView.hideEditFreehandAnnotation();


        boolean confirmOk = false;
        // One Date instance is shared, so all annotations committed together carry an identical
        // time.
        Date annotationTimestamp = new Date();
        for (FreehandAnnotation freehandAnnotation : mFreehandAnnotations)
        {
            freehandAnnotation.mLocalTimeInUtc = annotationTimestamp;
        }
        // True when annotations were handed to a web request or applied locally; false when
        // nothing remained after pruning or no document was loaded.
        confirmOk = addFreehandAnnotation(mFreehandAnnotations);
        // Safe to clear right after: clear assigns a new list instead of emptying the old one, and
        // the request data holds its own copy.
        clearFreehandAnnotation();


        if (WorkstepDocumentHandler.mWorkstepDocument != null)
        {
            // clearFreehandAnnotation does not change mUseMarkerMode, so the listener still
            // receives the mode of the session just accepted.
            SdkEventListenerWrapper.sharedInstance().onFreehandAnnotationResult(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), mUseMarkerMode, confirmOk);
        }
    }
    /**
     * Enables or disables the accept button and dims its image to match; this does nothing if the
     * button is not in the layout.
     */
    private void allowAcceptFreehandAnnotation(boolean allow)
    {
        if (mAcceptFreehandAnnotButton != null)
        {
            mAcceptFreehandAnnotButton.setEnabled(allow);
            mAcceptFreehandAnnotButton.setClickable(allow);
            mAcceptFreehandAnnotButton.setImageAlpha(allow ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA);
        }
    }
    /**
     * Discards all annotations of the session. Passing true to the view's listener reset signals
     * that nothing remains drawn.
     */
    void clearFreehandAnnotation()
    {
        mFreehandAnnotations = new ArrayList<FreehandAnnotation>();
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
        {
            AppMembers.sDocumentView.getCurView().resetFreehandAnnotationListener(true);
        }
        updateFreehandAnnotationButtons();
    }

    /**
     * Visibility comes from a user preference, read again on every update with a resource default.
     * Enabled state follows the list like the other buttons.
     */
    private void allowClearFreehandAnnotation(boolean allow)
    {
        if (mClearFreehandAnnotButton != null)
        {
            boolean showFreehandClearButton = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_freehand_clear_button),
                    AppContext.mResources.getBoolean(R.bool.pref_default_use_freehand_clear_button));
            mClearFreehandAnnotButton.setVisibility(showFreehandClearButton ? View.VISIBLE : View.GONE);

            mClearFreehandAnnotButton.setEnabled(allow);
            mClearFreehandAnnotButton.setClickable(allow);
            mClearFreehandAnnotButton.setImageAlpha(allow ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA);
        }
    }

    /**
     * Removes the last stroke of the last annotation and drops that annotation once it has no
     * strokes left. For example, with 2 strokes one remains and annotationIsEmpty is false; with 1
     * stroke the annotation is removed and the flag is true. It relies on the list having an
     * entry, and the undo button is disabled when the list is empty.
     */
    void undoFreehandAnnotation()
    {
        boolean annotationIsEmpty = false;
        if (mFreehandAnnotations != null)
        {
            FreehandAnnotation lastAnnotation = mFreehandAnnotations.get(mFreehandAnnotations.size() - 1);
            if (!lastAnnotation.isEmpty())
            {
                lastAnnotation.removeStroke(lastAnnotation.size() - 1);
                if (lastAnnotation.isEmpty())
                {
                    mFreehandAnnotations.remove(lastAnnotation);
                }
                // Reflects only the last annotation, not whether the whole list is now empty.
                annotationIsEmpty = lastAnnotation.isEmpty();
            }
            else
            {
                // An annotation that already had no strokes is removed as a whole.
                mFreehandAnnotations.remove(lastAnnotation);
                annotationIsEmpty = true;
            }
        }
        // Tells the current page view whether the annotation it was drawing is gone, then
        // refreshes the buttons.
        if (AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
        {
            AppMembers.sDocumentView.getCurView().resetFreehandAnnotationListener(annotationIsEmpty);
        }
        updateFreehandAnnotationButtons();
    }
    /**
     * Enables or disables the undo button and dims its image to match.
     */
    private void allowUndoFreehandAnnotation(boolean allow)
    {
        if (mUndoFreehandAnnotButton != null)
        {
            mUndoFreehandAnnotButton.setEnabled(allow);
            mUndoFreehandAnnotButton.setClickable(allow);
            mUndoFreehandAnnotButton.setImageAlpha(allow ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA);
        }
    }

    /**
     * Looks up the undo, clear, cancel and accept buttons in the given view and wires each one
     * only if it exists. The palette image and both width spinners are used without null checks,
     * so they must be present.
     */
    public void setupGuiButtons(DocumentImage documentView)
    {
        mUndoFreehandAnnotButton = (ImageButton)documentView.findViewById(R.id.freehand_annotation_undo);
        if (mUndoFreehandAnnotButton != null)
        {
            mUndoFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    undoFreehandAnnotation();
                }
            });
        }

        mClearFreehandAnnotButton = (ImageButton)documentView.findViewById(R.id.freehand_annotation_retry);
        if (mClearFreehandAnnotButton != null)
        {
            mClearFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    clearFreehandAnnotation();
                }
            });
        }

        ImageButton openCancelFreehandAnnotButton = (ImageButton)documentView.findViewById(R.id.freehand_annotation_cancel);
        if (openCancelFreehandAnnotButton != null)
        {
            openCancelFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    cancelFreehandAnnotation();
                }
            });
        }

        mAcceptFreehandAnnotButton = (ImageButton)documentView.findViewById(R.id.freehand_annotation_ok);
        if (mAcceptFreehandAnnotButton != null)
        {
            mAcceptFreehandAnnotButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    acceptFreehandAnnotation();
                }
            });
        }

        // The adapter shows the entries of the predefined color array; the click listener maps a
        // list position back to the same array, so both must use one resource.
        ColorListAdapter simpleColorPickerAdapter = new ColorListAdapter(AppContext.mCurrentActivity,
                R.array.color_palette_predefined_colors,
                R.array.color_palette_color_names);
        simpleColorPickerAdapter.setColor(mFreehandAnnotationUsedColor);

        mSimplifiedColorPickerList = new ListView(AppContext.mCurrentActivity);
        mSimplifiedColorPickerList.setDividerHeight(0);
        mSimplifiedColorPickerList.setDivider(null);
        mSimplifiedColorPickerList.setAdapter(simpleColorPickerAdapter);
        mSimplifiedColorPickerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position indexes the same predefined color array that filled the adapter; for
                // example position 2 picks the third color of that array.
                int[] colorPalette = AppContext.mResources.getIntArray(R.array.color_palette_predefined_colors);
                setPickedColor(colorPalette[position]);
                if (mColorSelectionPopup != null)
                {
                    mColorSelectionPopup.dismiss();
                }
            }
        });

        // Same scheme as the pen list, but backed by the marker color and name arrays.
        ColorListAdapter simpleHighlightColorPickerAdapter = new ColorListAdapter(AppContext.mCurrentActivity,
                R.array.color_palette_predefined_highlightcolors,
                R.array.color_palette_highlight_color_names);
        simpleHighlightColorPickerAdapter.setColor(mFreehandAnnotationUsedHighlightColor);

        mSimplifiedColorPickerHighlightList = new ListView(AppContext.mCurrentActivity);
        mSimplifiedColorPickerHighlightList.setDividerHeight(0);
        mSimplifiedColorPickerHighlightList.setDivider(null);
        mSimplifiedColorPickerHighlightList.setAdapter(simpleHighlightColorPickerAdapter);
        mSimplifiedColorPickerHighlightList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Position indexes the marker color array that filled this list's adapter.
                int[] colorPalette = AppContext.mResources.getIntArray(R.array.color_palette_predefined_highlightcolors);
                setPickedHighlightColor(colorPalette[position]);
                if (mColorSelectionPopup != null)
                {
                    mColorSelectionPopup.dismiss();
                }
            }
        });


        // Called without a null check, so the layout must contain this image.
        mFreehandAnnotationColorPalette = (ImageView)documentView.findViewById(R.id.freehand_annotation_color_palette);
        mFreehandAnnotationColorPalette.setClickable(true);
        mFreehandAnnotationColorPalette.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // When the preference is unset it defaults to true, which selects the popup
                    // list; false opens the full dialog. Any exception while building the popup is
                    // logged and also falls back to the dialog.
                    if(AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_simple_color_picker), true))
                    {
                        // A new popup is made on each tap and kept in mColorSelectionPopup so a
                        // list click can dismiss it.
                        mColorSelectionPopup = new PopupWindow(AppContext.mContext);

                        mColorSelectionPopup.setFocusable(true);
                        // set contents
                        if(mUseMarkerMode)
                        {
                            mColorSelectionPopup.setContentView(mSimplifiedColorPickerHighlightList);
                        }
                        else
                        {
                            mColorSelectionPopup.setContentView(mSimplifiedColorPickerList);
                        }
                        // Width comes from a dimension resource and height wraps the list; the
                        // popup opens below the palette image, shifted by two offset dimensions.
                        mColorSelectionPopup.setWidth((int) AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_maxWidth));
                        mColorSelectionPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        mColorSelectionPopup.showAsDropDown(mFreehandAnnotationColorPalette,
                                (int)AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_xOffset),
                                (int)AppContext.mResources.getDimension(R.dimen.color_palette_dropdown_popup_yOffset));
                    }
                    else
                    {
                        showColorPickerDialog();
                    }
                }
                catch (Exception e)
                {
                    SIGNificantLog.d("Freehand annotation color palette crash\n" +
                            "Exception: " + e.toString());
                    showColorPickerDialog();
                }
            }
        });

        // Each spinner is filled from its width array, and its selection listener reads the same
        // array by position.
        PenWidthAdapter penWidthAdapter = new PenWidthAdapter(R.array.freehand_annotation_pen_width);
        mFreehandPenWidthSpinner.setAdapter(penWidthAdapter);
        mFreehandPenWidthSpinner.setOnItemSelectedListener(new FreehandAnnotationPenWidthSelectListener());

        PenWidthAdapter highlightPenWidthAdapter = new PenWidthAdapter(R.array.freehand_annotation_highlightpen_width);
        mFreehandHighlightPenWidthSpinner.setAdapter(highlightPenWidthAdapter);
        mFreehandHighlightPenWidthSpinner.setOnItemSelectedListener(new FreehandAnnotationHighlightPenWidthSelectListener());
    }

    /**
     * Packs the active color and mode into a Bundle under the same keys the private overload
     * reads.
     */
    void showColorPickerDialog()
    {
        Bundle args = new Bundle();
        int used_color = getUsedColor();
    	args.putInt("pickedColor", used_color);
        args.putBoolean("freehand_markerMode", mUseMarkerMode);
        showColorPickerDialog(args);
    }

    /**
     * Takes the color and mode from the Bundle when present and falls back to the current state
     * when the Bundle is null or a key is missing; the dialog is shown with the class name as its
     * fragment tag.
     */
    private void showColorPickerDialog(Bundle savedInstanceState)
    {
        int color = (savedInstanceState != null && savedInstanceState.containsKey("pickedColor"))
                  ? savedInstanceState.getInt("pickedColor")
                  : getUsedColor();
        boolean markerMode = (savedInstanceState != null && savedInstanceState.containsKey("freehand_markerMode"))
                ? savedInstanceState.getBoolean("freehand_markerMode")
                : mUseMarkerMode;
        ColorPickerDialog dialog = ColorPickerDialog.newInstance(color, markerMode);
        dialog.show(AppContext.mCurrentActivity.getFragmentManager(), ColorPickerDialog.class.toString());
    }

    //region | Pen width selection handling
    public class FreehandAnnotationPenWidthSelectListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Position maps to the entry of the array that filled this spinner's adapter; for
            // example position 0 gives the first width.
            int[] penWidths = AppContext.mResources.getIntArray(R.array.freehand_annotation_pen_width);

            // An item was selected. You can retrieve the selected item using
            // parent.getItemAtPosition(pos)
            setPenWidth(penWidths[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }
    //endregion

    //region | Highlight Pen width selection handling
    public class FreehandAnnotationHighlightPenWidthSelectListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Same mapping as the pen listener, but over the marker width array and stored through
            // setHighlightPenWidth.
            int[] penWidths = AppContext.mResources.getIntArray(R.array.freehand_annotation_highlightpen_width);

            // An item was selected. You can retrieve the selected item using
            // parent.getItemAtPosition(pos)
            setHighlightPenWidth(penWidths[position]);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }
    //endregion

    private boolean addFreehandAnnotation(ArrayList<FreehandAnnotation> freehandAnnotations)
    {
        // Prunes the list in place and then applies it, either locally or through an asynchronous
        // web request. It returns false only when no document is loaded, the list is null, nothing
        // remains after pruning, or offlineFreehandAnnotate fails; the standalone and web paths
        // return true once the work has been started.
        if(WorkstepDocumentHandler.mWorkstepDocument != null
           && freehandAnnotations != null)
        {
            // Walks backwards so that removing index i does not shift entries not yet visited;
            // with size 3, index 2 is removed before index 1 is read.
            for (int i = freehandAnnotations.size() - 1; i >= 0; --i)
            {
                FreehandAnnotation freehandAnnotation = freehandAnnotations.get(i);
                // Null annotations and annotations that are already empty are removed outright.
                if(freehandAnnotation != null && !freehandAnnotation.isEmpty())
                {
                    // drop null stroke points and strokes left empty
                    for (int j = freehandAnnotation.getStrokes().size() - 1; j >= 0; --j)
                    {
                        FreehandAnnotationStroke annotationStroke = freehandAnnotation.getStrokes().get(j);
                        // Null points are removed from the end first, and a stroke left with no
                        // points is then removed from its annotation.
                        for (int k = annotationStroke.size() - 1; k >= 0; --k)
                        {
                            FreehandAnnotationStrokePoint annotationStrokePoint = annotationStroke.get(k);
                            if (annotationStrokePoint == null)
                            {
                                annotationStroke.remove(k);
                            }
                        }
                        if(annotationStroke.isEmpty())
                        {
                            freehandAnnotation.getStrokes().remove(j);
                        }
                    }
                    // An annotation whose strokes were all removed is itself dropped from the
                    // list.
                    if(freehandAnnotation.isEmpty())
                    {
                        freehandAnnotations.remove(i);
                    }
                }
                else
                {
                    freehandAnnotations.remove(i);
                }
            }
            // Nothing is sent when pruning removed every annotation.
            if(!freehandAnnotations.isEmpty())
            {
                WorkstepWebserviceRequestData wwrd = new WorkstepWebserviceRequestData();
                wwrd.mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
                // The request gets its own copy, so later changes to the session list do not
                // affect it.
                wwrd.mFreehandAnnotations = new ArrayList<>(freehandAnnotations);
                // The view's text annotations travel with the same request data.
                wwrd.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
                // The local path is taken when offline, or when isNotSyncable() returns false;
                // otherwise the web service task is used.
                if (AppMembers.sIsOffline || !WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable())
                {
                    // The standalone path does not report a result here; its PDF work continues on
                    // a worker thread and this method goes on to return true.
                    if (AppContext.isStandaloneApp())
                    {
                        standaloneFreehandAnnotate(wwrd);
                    }
                    else
                    {
                        //if there are accidentally unsolved text annotation rectangles, save them to the offline filenames
                        TextAnnotateHandler.offlineTextAnnotate(wwrd, WorkstepDocumentHandler.mWorkstepDocument);
                        // Text annotations are written locally before the freehand ones, and the
                        // freehand result becomes the return value.
                        return offlineFreehandAnnotate(wwrd);
                    }
                }
                else
                {DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                    // Any previous task is removed before a new one replaces it. sOfflineResult is
                    // set to null on this path, since only the local paths set it.
                    SIGNificantLog.d("AddFreeHandAnnotations_v2, start des backgroundtasks!");
                    AppMembers.sOfflineResult = null;
                    DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                    // The task is bound to the workstep id used on the server, not the local one.
                    DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();

                    // Authentication and custom headers are set on the shared web service, then
                    // its base URL, before the task is given that service.
                    WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
                    AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                    AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);

                    DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
                    // Transaction details for the document are passed to the task as an XML
                    // string.
                    TransactionInformation transactionInformation = new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
                    DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(transactionInformation.toXMLString());

                    DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateMessage);
                    DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateTitle);

                    // The task takes a list of request data; here it holds the single freehand
                    // request.
                    ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
                    workstepWebserviceRequestDataArrayList.add(wwrd);
                    DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;

                    // execute starts the call in the background, so returning true below means the
                    // request was started, not that the server accepted it.
                    DocumentImage.mAsyncWebServiceTask.execute(WebServiceCall.AddFreeHandAnnotations_v2);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the annotations locally in a fixed order. First the view is saved into the document
     * and a new offline filename is generated. Outside standalone mode, annotations are drawn into
     * the current page bitmap and written as PNG. Then the request data and workstep info are
     * stored and the document is saved under the new name. Returns false for an empty list, or
     * when no page bitmap is available or it cannot be written.
     */
    public boolean offlineFreehandAnnotate(WorkstepWebserviceRequestData wwrd)
    {
        // An empty or null annotation list changes nothing and returns false.
        if(wwrd.mFreehandAnnotations != null
                && wwrd.mFreehandAnnotations.size() > 0)
        {
            //First: updating the workstep document from the view
            SIGNificantDataPair<Integer,Integer> pair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            // The pair's value is passed before its key; the current page is first written from
            // the view into the document and saved.
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, pair.getValue().intValue(), pair.getKey().intValue());
            //the offlinefilename increments at this point, that is why it has to be saved
            String offlineFileName = WorkstepDocumentHandler.mWorkstepDocument.generateNewOfflineFilename();

            //drawing the freehand annotations in the workstepbitmap
            if (!AppContext.isStandaloneApp())
            {
                // Round joins and caps with anti-aliasing match the smooth strokes drawn on
                // screen.
                Paint mGesturePaint = new Paint();
                mGesturePaint.setAntiAlias(true);
                mGesturePaint.setDither(true);
                mGesturePaint.setFilterBitmap(true);
                mGesturePaint.setStyle(Paint.Style.STROKE);
                mGesturePaint.setStrokeJoin(Paint.Join.ROUND);
                mGesturePaint.setStrokeCap(Paint.Cap.ROUND);

                final TouchImageView curvw = AppMembers.sDocumentView.getCurView();
                Bitmap src = null;
                // A Canvas can only draw into a mutable bitmap, so the page bitmap is converted
                // first.
                if (curvw != null && AppMembers.sDocumentView.getCurView().getBitmap() != null)
                {
                    src = curvw.getBitmap();
                    src = Bitmaps.convertToMutable(src, Bitmaps.sBitmapOpts.inPreferredConfig);
                }
                if (src == null)
                {
                    SIGNificantLog.w("offlineFreehandAnnotate failed, because bitmap is null");
                    return false;
                }
                Canvas bitmapCanvas = new Canvas(src);
                // Paint color and width are set per annotation, but only annotations whose page
                // index and document reference match the document's current ones are drawn; the
                // others are still stored with the request data below.
                for (FreehandAnnotation annotation : wwrd.mFreehandAnnotations)
                {
                    mGesturePaint.setColor(annotation.getColor());
                    mGesturePaint.setStrokeWidth(annotation.getThicknessPixel());
                    if (annotation.getPageIndex() == WorkstepDocumentHandler.mWorkstepDocument.mPageIndex
                            && annotation.getDocRefNumber() == WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber)
                    {
                        Path path = annotation.toDocPathsPixel(false);
                        bitmapCanvas.drawPath(path, mGesturePaint);
                        // The path is cleared once drawn, since it is not used again.
                        path.reset();
                    }
                }

                // write the annotated bitmap to disk and update its cache entry
                GfxFormats tGfxFormat = GfxFormats.png;
                // The file name is built from the offline name generated above plus the format
                // extension; with tGfxFormat fixed to png, the lossless PNG branch runs and its
                // quality value of 100 has no effect.
                File imageFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getPath4Saving2Disk(offlineFileName) + "." + tGfxFormat);
                FileOutputStream fos = null;
                try
                {
                    fos = new FileOutputStream(imageFile);
                    if (tGfxFormat == GfxFormats.png)
                    {
                        src.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }
                    else
                    {
                        src.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    }
                }
                catch (IOException e)
                {
                    // A failed write returns false, so the bitmap reference below is not pointed
                    // at the unwritten file.
                    e.printStackTrace();
                    return false;
                }
                finally
                {
                    // Runs after both success and failure, so the stream is closed on every path.
                    GeneralUtils.closeQuietly(fos);
                }

                // Finds the current page's slot in the bitmap reference vector and points it at
                // the annotated PNG, marked as cached on disk.
                int index = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
                BitmapReference workstepBitmapRef = WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.get(index);
                workstepBitmapRef.setCached2Disk(true);
                workstepBitmapRef.setPath2File(imageFile.getAbsolutePath());
            }
            // The call type is set again because standalone callers reach this method directly.
            wwrd.mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
            if(!AppContext.isStandaloneApp())
            {
                // Transaction details are generated only outside standalone mode.
                wwrd.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
            }
            WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(wwrd);
            // Each annotation is also recorded in the workstep info before the document is saved
            // under the offline name made earlier.
            for (FreehandAnnotation freehandAnnotation : wwrd.mFreehandAnnotations)
            {
                //update its worksteppage
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineFreehandAnnotate(freehandAnnotation);
            }
            //changes the states of the rectangles in the document
            ConfirmReadingHandler.offlineMapTaskState2ConfirmReadingRectangles();
            WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, offlineFileName);

            // The local result stands in for a server reply. Outside standalone mode it goes to
            // the async handler at once; in standalone mode the worker thread delivers it later.
            AppMembers.sOfflineResult = WebServiceResult.FreeHandAnnotations_v1Added;

            //simulate a request result
            if(!AppContext.isStandaloneApp())
            {
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
            }
            return true;
        }

        return false;
    }

    /**
     * The path of the PDF before annotation is built from the last offline file name before
     * offlineFreehandAnnotate generates a new name. The worker thread then reads the new last name
     * for its output, so this order matters.
     */
    private void standaloneFreehandAnnotate(WorkstepWebserviceRequestData wwrd)
    {
        final File workstepPDFDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
        final File formerFreehandAnnotateStateStandalonePDFPath = new File(workstepPDFDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        // Its boolean result is not checked here; in standalone mode it skips the bitmap drawing
        // and only records and saves state.
        offlineFreehandAnnotate(wwrd);

        //if there are accidentally unsolved text annotation rectangles, save them to the offline filenames
        TextAnnotateHandler.offlineTextAnnotate(wwrd, WorkstepDocumentHandler.mWorkstepDocument);
        // Copies are taken so the worker thread does not share the request's lists.
        final ArrayList<FreehandAnnotation> freehandAnnotations = new ArrayList<>(wwrd.mFreehandAnnotations);
        final ArrayList textAnnotations = new ArrayList(wwrd.mTextAnnotations);
        // When text annotations are present, the newest entry of mOfflineFilenames is popped
        // before the worker reads the last offline name.
        if (!textAnnotations.isEmpty())
        {
            WorkstepDocumentHandler.mWorkstepDocument.mOfflineFilenames.pop();
        }

        // The progress dialog opens on the calling thread; both the success and failure runnables
        // remove it on the UI thread.
        DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateTitle),
                AppContext.mResources.getString(R.string.progressDialogFreehandAnnotateMessage));

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // Loads the earlier PDF with the text annotations applied, then writes the
                    // freehand annotations into a new PDF under the current last offline name.
                    PdfDocument formerDocument = StandaloneWorkstepHandler.getTextAnnotatedDocument(
                            formerFreehandAnnotateStateStandalonePDFPath,
                            WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations);
                    //write freehand annotations
                    final File freshlyFreehandAnnotatedStandalonePDFPath = new File(workstepPDFDir, WorkstepDocumentHandler.mWorkstepDocument.getLastOfflineFileName() + ".pdf");
                    StandaloneWorkstepHandler.freehandAnnotateDocument(formerDocument,
                            WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, freehandAnnotations, freshlyFreehandAnnotatedStandalonePDFPath);
                    // collect the annotated page numbers
                    final ArrayList<Integer> pages = new ArrayList<>();
                    // Collects each page number once, using equals on boxed integers; annotations
                    // on pages [2, 2, 5] give [2, 5].
                    for (FreehandAnnotation freehandAnnotation : freehandAnnotations)
                    {
                        if (!pages.contains(freehandAnnotation.getPageNumber()))
                        {
                            pages.add(freehandAnnotation.getPageNumber());
                        }
                    }

                    PdfDocument freshlyTextAnnotatedDocument = new PdfDocument(freshlyFreehandAnnotatedStandalonePDFPath.getAbsolutePath(), WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword);

                    //next: render pages according to the filepath, scaling of bitmapref. and offline naming convention
                    File directory = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(WorkstepDocumentHandler.mWorkstepDocument.getPath4Saving2Disk());
                    String extension = GfxFormats.png.toString();
                    String workstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
                    BitmapReference tempBitmapRef;
                    for (int i = 0; i < pages.size(); ++i)
                    {
                        // Page numbers here start at 1, while bitmap slots and file suffixes use
                        // the number minus 1; page 3 maps to slot 2 and the suffix _2.
                        PdfPageInformation pageInfo = freshlyTextAnnotatedDocument.GetPageSize(pages.get(i));
                        // initialize the bitmapreference
                        tempBitmapRef = new BitmapReference(workstepId + "_" + (pages.get(i) - 1),
                                Calculate.getMaxPossibleDPI((float) pageInfo.mPageSizeInPoints.mWidth, (float) pageInfo.mPageSizeInPoints.mHeight,
                                        842, 1191,
                                        WorkstepDocumentHandler.mWorkstepDocument.getDefaultDocumentDPI()));
                        tempBitmapRef.setCached2Disk(true);
                        String filePath = directory + "_WorkstepId_" + workstepId + "_" + (pages.get(i) - 1) + "." + extension;
                        tempBitmapRef.setPath2File(filePath);
                        // set replaces an existing entry, so the vector must already have a slot
                        // for every annotated page.
                        WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.set(pages.get(i) - 1, tempBitmapRef);

                        // Each annotated page is rendered at the reference's DPI straight to the
                        // file path the reference now points at.
                        freshlyTextAnnotatedDocument.RenderPage(pages.get(i), tempBitmapRef.getDPI(), true, filePath);

                    }
                    freshlyTextAnnotatedDocument.Close();
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Back on the UI thread, the stored local result is reported, the
                            // thumbnails are refreshed and the progress dialog is closed.
                            DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);
                            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
                            {
                                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
                            }
                            DialogHelper.removeProgressDialog();
                        }
                    });

                }

                catch (Exception e)
                {
                    // On any failure, the UI thread closes the progress dialog, shows a generic
                    // error dialog, and then runs undoWorkstep_v1.
                    e.printStackTrace();
                    final Bundle errorTextBundle = new Bundle();
                    errorTextBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    errorTextBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_freehandannot_standalone_workstep));
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            DialogHelper.removeProgressDialog();
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, errorTextBundle);
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        }).start();
    }

    /* dealing with fragment approach, main activity onCreate-onDestroy */
    public static void onDestroy()
    {
        // Drops the singleton; the old instance's colors, list and view references are not carried
        // into the next one sharedInstance creates.
        sFreehandAnnotationHandler = null;
    }

    public void onCreateSavedInstanceState(Bundle savedInstanceState)
    {
        // Each value comes from the Bundle when its key is present and otherwise from an integer
        // resource default; a null Bundle uses all defaults.
        setPickedColor(savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_picked_color")
                                      ? savedInstanceState.getInt("freehand_annotation_picked_color")
                                      : AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_color));
        setPickedHighlightColor(savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_picked_highlightcolor")
                ? savedInstanceState.getInt("freehand_annotation_picked_highlightcolor")
                : AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_highlightcolor));
        setPenWidth(savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_pen_width")
                                      ? savedInstanceState.getInt("freehand_annotation_pen_width")
                                      : AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_width));
        setHighlightPenWidth(savedInstanceState != null && savedInstanceState.containsKey("freehand_annotation_highlightpen_width")
                ? savedInstanceState.getInt("freehand_annotation_highlightpen_width")
                : AppContext.mResources.getInteger(R.integer.pref_default_freehand_annotation_highlight_width));

        // Falls back to an empty list when the Bundle is null or lacks the key.
        mFreehandAnnotations = savedInstanceState != null && savedInstanceState.containsKey("freehand_annotations_list")
                             ? savedInstanceState.<FreehandAnnotation>getParcelableArrayList("freehand_annotations_list")
                             : new ArrayList<FreehandAnnotation>();

        // Runs before the mode is restored below, so this update and the color setters above still
        // use the mode held before restoring.
        updateFreehandAnnotationButtons();

        // Marker mode defaults to false when not saved.
        mUseMarkerMode = savedInstanceState != null && savedInstanceState.containsKey("freehand_markerMode_config")
                       ? savedInstanceState.getBoolean("freehand_markerMode_config")
                       : false;
    }

    /**
     * Keys match those read by onCreateSavedInstanceState; putParcelableArrayList requires
     * FreehandAnnotation to be Parcelable.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putInt("freehand_annotation_picked_color", mFreehandAnnotationUsedColor);
        outState.putInt("freehand_annotation_picked_highlightcolor", mFreehandAnnotationUsedHighlightColor);
        outState.putInt("freehand_annotation_pen_width", mFreehandAnnotationUsedWidth);
        outState.putInt("freehand_annotation_highlightpen_width", mFreehandAnnotationUsedHighlightWidth);
        outState.putParcelableArrayList("freehand_annotations_list", mFreehandAnnotations);
        outState.putBoolean("freehand_markerMode_config", mUseMarkerMode);
    }

    /**
     * Stores the same keys in a plain map; the list is put by reference, not parceled, and the
     * ints and boolean are boxed.
     */
    public void onRetainCustomNonConfigurationInstance(HashMap<String, Object> savedDataHash)
    {
        savedDataHash.put("freehand_annotation_picked_color", mFreehandAnnotationUsedColor);
        savedDataHash.put("freehand_annotation_picked_highlightcolor", mFreehandAnnotationUsedHighlightColor);
        savedDataHash.put("freehand_annotation_pen_width", mFreehandAnnotationUsedWidth);
        savedDataHash.put("freehand_annotation_highlightpen_width", mFreehandAnnotationUsedHighlightWidth);
        savedDataHash.put("freehand_annotations_list", mFreehandAnnotations);
        savedDataHash.put("freehand_markerMode_config", mUseMarkerMode);
    }
    /* end of dealing with fragment approach, main activity onCreate-onDestroy */

}
