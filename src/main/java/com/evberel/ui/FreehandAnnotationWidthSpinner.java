/*
 * Shows a spinner of pen widths for freehand annotation, backed by a PenWidthAdapter. When the
 * view is built, initialize picks either the highlight-pen or the normal-pen width list, colour
 * and current width from FreehandAnnotationHandler, depending on mUseHighlightingMode.
 * Constructors that receive XML attributes read that flag first, so the adapter is built for the
 * right mode; the Context-only constructor always uses the normal pen. setPenColor and setPenWidth
 * later update that same adapter instead of replacing it.
 */
package com.evberel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.PenWidthAdapter;

public class FreehandAnnotationWidthSpinner extends AppCompatSpinner {

    /**
     * Read only by initialize, which runs from the constructors, so changing it after construction
     * does not switch the adapter's width list or colour.
     */
    public boolean mUseHighlightingMode = false;

    public FreehandAnnotationWidthSpinner(Context context) {
        super(context);
        initialize();
    }

    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attribute must be read before initialize, because initialize chooses the width array
        // and the handler values from this flag.
        handleCustomAttributes(context, attrs, 0);
        initialize();
    }

    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handleCustomAttributes(context, attrs, defStyleAttr);
        initialize();
    }

    public FreehandAnnotationWidthSpinner(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
        handleCustomAttributes(context, attrs, defStyleAttr);
        initialize();
    }

    public FreehandAnnotationWidthSpinner(
            Context context, AttributeSet attrs, int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
        handleCustomAttributes(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // In highlighting mode all three values come from the highlight-pen set. Otherwise they
        // come from the normal pen set.
        PenWidthAdapter adapter = new PenWidthAdapter(mUseHighlightingMode ? R.array.freehand_annotation_highlightpen_width : R.array.freehand_annotation_pen_width);

        adapter.setColor(mUseHighlightingMode ? FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightColor() :
                FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationColor());

        adapter.setPenWidth(mUseHighlightingMode ? FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationHighlightPenWidth() :
                FreehandAnnotationHandler.sharedInstance().getFreehandAnnotationPenWidth());

        setAdapter(adapter);
    }

    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // defStyleRes is 0, so only the layout attributes, the theme and defStyleAttr can supply
        // useHighlightingMode.
        final TypedArray styledAttributes
                = context.obtainStyledAttributes(attrs, R.styleable.Significant_FreehandAnnotationWidthSpinner, defStyleAttr, 0);

        try {
            // A missing attribute leaves the normal-pen mode (false).
            mUseHighlightingMode = styledAttributes
                    .getBoolean(R.styleable.Significant_FreehandAnnotationWidthSpinner_useHighlightingMode, false);
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            // Recycling in finally returns the TypedArray even when reading the attribute throws.
            styledAttributes.recycle();
        }
    }

    public void setPenColor(int color) {
        PenWidthAdapter adapter = (PenWidthAdapter) getAdapter();

        // Guards against a spinner whose adapter has been cleared. The constructors always set
        // one.
        if (adapter != null) {
            adapter.setColor(color);
        }
    }

    public void setPenWidth(int width) {
        PenWidthAdapter adapter = (PenWidthAdapter) getAdapter();

        if (adapter != null) {
            adapter.setPenWidth(width);

            // Moves the spinner selection to the adapter's position for this width, so the
            // selected row matches the new width.
            setSelection(adapter.getPosition(width));
        }
    }
}
