/*
 * Handles the text annotation workflow for the document view: opening the editor, wiring its
 * accept and cancel buttons, matching font size and colour to spinner entries, and burning
 * annotations into page images when working offline. The methods are static and share state
 * through AppMembers.sDocumentView, WorkstepDocumentHandler.mWorkstepDocument and the cached
 * accept button. setupGuiButtons must run before allowAcceptTextAnnotation has any effect, since
 * that method works only on the button setupGuiButtons stores. offlineTextAnnotate draws each
 * valid annotation onto its page bitmap, writes changed pages as PNG files and stores the request
 * data and document under a new offline filename.
 */
package com.evberel.handler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evberel.enums.GfxFormats;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Draw;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.TouchImageView;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class TextAnnotateHandler
{
    /**
     * Alpha values on the 0–255 scale used by ImageButton.setImageAlpha, so a disabled accept
     * button is drawn at roughly half opacity.
     */
    private final static int BUTTON_DISABLED_ALPHA = 125;
    private final static int BUTTON_ENABLED_ALPHA = 255;
    
    /**
     * Set by setupGuiButtons and stays null until then, which makes allowAcceptTextAnnotation do
     * nothing.
     */
    private static ImageButton sAcceptTextAnnotButton = null;
    
    public static void openTextAnnotation()
    {
        // Nothing to annotate without a loaded document, a document view and a selected page (a
        // current item of -1 or lower).
        if (WorkstepDocumentHandler.mWorkstepDocument == null
                || AppMembers.sDocumentView == null
                || AppMembers.sDocumentView.getCurrentItem() < 0)
        {
            return;
        }
        
        // The thumbnail strip is hidden while the editor is open;
        // ThumbnailHandler.showThumbnailList can bring it back.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
        {
            ThumbnailHandler.sharedInstance().mThumbnailListView
                    .setVisibility(android.view.View.GONE);
        }
        
        // Clears both rectangle creation modes so a touch on the page is not taken as the start of
        // a new rectangle while text is being placed.
        AppMembers.sDocumentView.mCreateNewAktRect = false;
        AppMembers.sDocumentView.mCreateNewPictureRect = false;
        
        AppMembers.sDocumentView.unsetAktTextAnnotation();
        // The editor is opened with the current visibility of the edit view, so the view can tell
        // whether the editor is already showing.
        AppMembers.sDocumentView.openTextAnnotation(AppMembers.sDocumentView.getEditTextAnnotationView()
                .getVisibility());
        
        SIGNificantToast.makeText(AppContext.mContext, R.string.hint_textannotation,
                Toast.LENGTH_LONG).show();
    }
    
    public static void setupGuiButtons(final DocumentImage documentImage)
    {
        // The view's own mTextinput takes priority over the layout lookup; dereferencing
        // AppMembers.sDocumentView here requires it to be set before this is called.
        TextView et_txtInput = null;
        if (AppMembers.sDocumentView.mTextinput != null)
        {
            et_txtInput = AppMembers.sDocumentView.mTextinput;
        }
        else
        {
            et_txtInput = (EditText)documentImage.findViewById(R.id.textinput);
        }
        
        if (et_txtInput != null)
        {
            et_txtInput.addTextChangedListener(AppMembers.sDocumentView.mTextWatcher);
        }
        
        sAcceptTextAnnotButton = (ImageButton)documentImage
                .findViewById(R.id.textannotation_ok);
        ImageButton editTextAnnotationCancelButton = (ImageButton)documentImage
                .findViewById(R.id.textannotation_cancel);
        
        // On accept, the current page view saves its annotation, then the workstep icons that the
        // editor hid are shown again.
        sAcceptTextAnnotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (AppMembers.sDocumentView.getCurView() != null)
                {
                    AppMembers.sDocumentView.getCurView().saveTextAnnotation(false, false, true);
                }
                documentImage.setWorkstepIconsVisibility(true);
            }
        });
        editTextAnnotationCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                cancelTextAnnotationEdit();
            }
        });
    }
    
    public static void setTextAnnotationFontSizeInSpinner(Spinner spinner, int aktSize)
    {
        final int[] fontSizeList = AppContext.mResources.getIntArray(R.array.font_sizesValuesArray);
        setTextAnnotationFontSizeInSpinner(spinner, aktSize, fontSizeList);
    }
    
    /**
     * Selects the first spinner position whose value equals aktSize; if none matches, the
     * selection is left unchanged. Example: sizes {8, 10, 12} and aktSize 12 select position 2.
     */
    public static void setTextAnnotationFontSizeInSpinner(Spinner spinner, int aktSize,
            int[] fontSizeList)
    {
        for (int i = 0; i < fontSizeList.length; i++)
            if (aktSize == fontSizeList[i])
            {
                spinner.setSelection(i);
                break;
            }
    }
    
    public static void setTextAnnotationFontColorInSpinner(Spinner spinner, int aktColor)
    {
        final int[] fontColorList = AppContext.mResources
                .getIntArray(R.array.color_palette_predefined_colors);
        setTextAnnotationFontColorInSpinner(spinner, aktColor, fontColorList);
    }
    
    /**
     * Matching works the same way as for font size, comparing the colour int against the palette
     * entries in order.
     */
    public static void setTextAnnotationFontColorInSpinner(Spinner spinner, int aktColor,
            int[] fontColorList)
    {
        try
        {
            AppContext.mResources
                    .getInteger(R.integer.pref_default_text_annotation_color);
        }
        catch (Exception e)
        {
        }
        
        for (int i = 0; i < fontColorList.length; i++)
            if (aktColor == fontColorList[i])
            {
                spinner.setSelection(i);
                break;
            }
    }
    
    public static void offlineTextAnnotate(WorkstepWebserviceRequestData usedWsr,
            WorkstepDocument docRef)
    {
        // Nothing to burn in when the request has no text annotations.
        if (usedWsr.mTextAnnotations == null || usedWsr.mTextAnnotations.size() <= 0)
        {
            return;
        }
        
        // For the document on screen, the view's state for the current page is saved back into the
        // document first, so the bitmaps drawn on below are up to date.
        if (docRef == WorkstepDocumentHandler.mWorkstepDocument)
        {
            SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = WorkstepDocumentHandler.mWorkstepDocument
                    .getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(docRef,
                    docRefAndPageNumberForDocumentIndex.getValue(),
                    docRefAndPageNumberForDocumentIndex.getKey());
        }
        
        // One filename is generated up front and used both for every page image and for the final
        // document save, tying them together.
        String newWorkstepFileFormat = docRef.generateNewOfflineFilename();
        
        Canvas cs = new Canvas();
        Paint pt = new Paint();
        pt.setDither(true);
        pt.setAntiAlias(true);
        pt.setFilterBitmap(true);
        
        // The inner loop stops at the first annotation not on the current page, so it depends on
        // this ordering grouping annotations by document reference and page in the same order as
        // the mBitmapRefVector indices.
        Collections.sort(usedWsr.mTextAnnotations);
        
        // after is the index of the next unprocessed annotation; it only advances, so each
        // annotation is visited at most once across all pages.
        int after = 0;
        boolean canvasPrepared = false;
        // Starts as a copy of all annotations; each annotation with mValid false is removed below,
        // so the list that later replaces mTextAnnotations keeps the valid ones and any never
        // reached.
        ArrayList<TextAnnotation> invalidTextannotations = new ArrayList<TextAnnotation>(
                usedWsr.mTextAnnotations);
        Bitmap toSaveBitmap = null;
        for (int i = 0; i < docRef.mBitmapRefVector.size(); i++)
        {
            SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex = docRef
                    .getDocRefAndPageNumberForDocumentIndex(i);
            for (int j = after; j < usedWsr.mTextAnnotations.size(); j++)
            {
                TextAnnotation currentTextAnnotation = usedWsr.mTextAnnotations.get(j);
                // mPage is 1-based while the pair's value is a 0-based page. Example: index i
                // mapping to (docRef 0, page 2) matches an annotation with mPage 3 and
                // mDocRefNumber 0.
                if (currentTextAnnotation.mPage != docRefAndPageNumberForDocumentIndex.getValue() + 1
                        || currentTextAnnotation.mDocRefNumber != docRefAndPageNumberForDocumentIndex.getKey())
                {
                    break;
                }
                
                // The background canvas is prepared lazily, only for pages that actually carry an
                // annotation, and only once per page.
                if (!canvasPrepared)
                {
                    toSaveBitmap = Draw.prepareBackgroundCanvas(cs,
                            docRef.mBitmapRefVector.elementAt(i));
                    if (toSaveBitmap != null)
                    {
                        canvasPrepared = true;
                    }
                }
                
                if (currentTextAnnotation.mValid)
                {
                    // The stored font size is in view units; scaling by the document matrix
                    // converts it to bitmap pixels. Example: size 12 with scale 2.0 draws at 24.
                    float scale = TouchImageView
                            .getScaleFromMatrix(currentTextAnnotation.mDocmatrix);
                    
                    pt.set(currentTextAnnotation.mPaint);
                    pt.setTextSize(currentTextAnnotation.mPaint.getTextSize() * scale);
                    
                    cs.drawText(currentTextAnnotation.mText, currentTextAnnotation.mDocPos[0],
                            currentTextAnnotation.mDocPos[1], pt);
                    
                    // Each drawn annotation is also recorded in the workstep info as a completed
                    // typewriter entry.
                    docRef.mWorkstepInfo.offlineCompleteAddTypeWriter(currentTextAnnotation);
                }
                else
                {
                    invalidTextannotations.remove(currentTextAnnotation);
                }
                
                after++;
            }
            
            // Only pages that received a drawn background are written to disk; pages without
            // annotations keep their existing bitmap.
            if (canvasPrepared)
            {
                GfxFormats format = GfxFormats.png;
                
                // Each page gets its own file, the save path plus "_", the page index and the
                // format. Example: index 3 gives a name ending in "_3.png".
                File toSavefile = AbsoluteFile
                        .getAbsoluteInternalAppDirPath2WorkstepFile(docRef.getPath4Saving2Disk(newWorkstepFileFormat) + "_"
                                + i + "." + format);
                
                FileOutputStream foutDisplay = null;
                boolean savedToDisk = false;
                try
                {
                    foutDisplay = new FileOutputStream(toSavefile);
                    
                    if (format == GfxFormats.png)
                    {
                        savedToDisk = toSaveBitmap.compress(Bitmap.CompressFormat.PNG, 100, foutDisplay);
                    }
                    else
                    {
                        // all other image formats -> save as .jpg
                        savedToDisk = toSaveBitmap.compress(Bitmap.CompressFormat.JPEG, 90, foutDisplay);
                    }
                    // In the client app, the page currently displayed gets the new bitmap straight
                    // away, keeping its zoom mode.
                    if (AppContext.isClientApp()
                            && i == docRef.getDocumentIndexForPageIndexInDocReference(
                                    docRef.mPageIndex, docRef.mDocRefNumber))
                    {
                        // aktuell in der Darstellung befindlich
                        AppMembers.sDocumentView.getCurView().setImage(toSaveBitmap,
                                AppMembers.sDocumentView.getCurView().mAktZoomMode);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    GeneralUtils.closeQuietly(foutDisplay);
                }
                
                // Invalidation is posted to the UI thread and happens only if the document is
                // still the one shown when the runnable runs.
                AppContext.mCurrentActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (WorkstepDocumentHandler.mWorkstepDocument == docRef
                                && AppMembers.sDocumentView != null)
                        {
                            AppMembers.sDocumentView.invalidate();
                        }
                    }
                });
                
                // The bitmap reference is pointed at the new file only when compression reported
                // success; otherwise it keeps its previous source.
                if (savedToDisk)
                {
                    BitmapReference aktBitmapReference = docRef.mBitmapRefVector.get(i);
                    aktBitmapReference.setCached2Disk(true);
                    aktBitmapReference.setPath2File(toSavefile.getAbsolutePath());
                }
                // Reset so the next annotated page prepares a fresh canvas from its own bitmap.
                canvasPrepared = false;
            }
        }
        
        usedWsr.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
        
        // Transaction information is generated only when the app is not running standalone.
        if (!AppContext.isStandaloneApp())
        {
            usedWsr.generateTransactionInformation(docRef);
        }
        usedWsr.mTextAnnotations = invalidTextannotations;
        docRef.setWorkstepWebserviceRequestData(usedWsr);
        // The document's annotations are cleared because they are now drawn into the page images.
        docRef.setTextAnnotations(new ArrayList<TextAnnotation>());
        
        WorkstepDocumentHandler.saveWorkstepDocument2File(docRef, newWorkstepFileFormat);
    }
    
    /**
     * Does nothing unless a document view exists and its text annotation editor is shown.
     */
    public static void cancelTextAnnotationEdit()
    {
        if (AppMembers.sDocumentView == null)
        {
            return;
        }
        if (AppMembers.sDocumentView.isTextAnotationEditorShown() == false)
        {
            return;
        }
        
        SIGNificantLog.d("DocumentImage, cancelTextAnnotationEdit, abbruch, mache nur alles zu!!");
        AppMembers.sDocumentView.hideEditTextAnnotation();
        // When editing an existing annotation, the edited copy is removed and a copy of the backup
        // is added back if the backup was valid; the backup is then cleared so a later cancel
        // cannot restore it twice.
        if (AppMembers.sDocumentView.mBackupTextAnno != null)
        {
            AppMembers.sDocumentView.removeAktTextAnnotation(false);
            if (AppMembers.sDocumentView.mBackupTextAnno.mValid)
            {
                SIGNificantLog
                        .d("DocumentImage, editTextAnnotationCancelButton, hole Backup zurück!");
                AppMembers.sDocumentView.mTextAnnotations.add(new TextAnnotation(
                        AppMembers.sDocumentView.mBackupTextAnno));
            }
            AppMembers.sDocumentView.mBackupTextAnno = null;
        }
        else
        {
            // neue Textannotation, einfach löschen
            AppMembers.sDocumentView.removeAktTextAnnotation(false);
        }
        // Refreshes the annotations for the current page and redraws so the restored or removed
        // annotation is visible at once.
        AppMembers.sDocumentView.updateTextAnnotations(null, null,
                AppMembers.sDocumentView.getCurrentItem());
        AppMembers.sDocumentView.invalidate();
    }
    
    public static void allowAcceptTextAnnotation(boolean isAllowed)
    {
        if (sAcceptTextAnnotButton != null)
        {
            sAcceptTextAnnotButton.setEnabled(isAllowed);
            sAcceptTextAnnotButton.setClickable(isAllowed);
            // The alpha gives a visual cue that matches the enabled state.
            sAcceptTextAnnotButton.setImageAlpha((isAllowed
                    ? BUTTON_ENABLED_ALPHA : BUTTON_DISABLED_ALPHA));
        }
    }
}
