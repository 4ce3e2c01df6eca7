/*
 * Declares a RelativeLayout-based painting view that works on stroke groups: drawing them to a
 * canvas or bitmap, per-group viewports, undo and redo, erase and edit modes, saving, and listener
 * registration. Every constructor and method here throws a RuntimeException carrying "Stub!", so
 * the file fixes only the types and signatures that callers use, and no call completes at runtime.
 * Apart from constants, the two protected fields are the only state, and no method body reads or
 * writes them.
 */
package com.htc.painting.engine;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.htc.painting.engine.stroke.Stroke;
import com.htc.painting.tool.pen.Pen;

import java.lang.ref.WeakReference;
import java.util.List;

public class HtcPaintingView extends RelativeLayout implements IStrokeNotifyPaintingView {
    public static final int NO_SEPARATOR = -1;

    /**
     * This flag is protected so subclasses can read it; enableEditMode takes the matching boolean,
     * but its body only throws.
     */
    protected boolean mEnableEditMode;
    /**
     * Several painting-view listeners can be held in this list, matching the set and remove
     * registration pair further down.
     */
    protected List<IPaintingView.OnPaintingViewListener> mPaintingViewListener;

    /**
     * Each constructor ignores its arguments, calls RelativeLayout's three-argument constructor
     * with null and 0, and then throws, so no instance can be built through these constructors.
     */
    public HtcPaintingView(Context context) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public HtcPaintingView(Context context, AttributeSet attrs) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public HtcPaintingView(Context context, AttributeSet attrs, int defStyle) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public void init(AbsSerializeDAO serializeInfo) {
        throw new RuntimeException("Stub!");
    }

    /**
     * These overrides of View callbacks, like onDraw, onLayout, onDetachedFromWindow,
     * onWindowFocusChanged, dispatchTouchEvent and setEnabled, never call super, so
     * RelativeLayout's own behaviour for them is not reached.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onDraw(Canvas canvas) {
        throw new RuntimeException("Stub!");
    }

    public void drawOnCanvas(Canvas canvas) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Both drawStroke overloads take a group id, two indices and a flags int; the second also
     * takes a ViewPort.
     */
    public void drawStroke(Canvas canvas, int groupId, int index1, int index2, int flags) {
        throw new RuntimeException("Stub!");
    }

    public void drawStroke(Canvas canvas, int groupId, int index1, int index2, int flags, ViewPort inputViewPort) {
        throw new RuntimeException("Stub!");
    }

    public boolean isPainting() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void setPen(Pen pen, StrokeProperties properties) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void setStrokeProperties(StrokeProperties prop) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public StrokeProperties getStrokeProperties() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void undo() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void redo() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean canUndo() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean canRedo() {
        throw new RuntimeException("Stub!");
    }

    public void clearUndoRedoHistory() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void clearAll() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void setDisplayAlpha(int alpha) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Of the four drawOnBitmap overloads, one renders several groups given as an id array; the
     * others render one group with optional flags and an optional ViewPort.
     */
    public void drawOnBitmap(Bitmap bitmap, int[] strokeGroupIds) {
        throw new RuntimeException("Stub!");
    }

    public void drawOnBitmap(Bitmap bitmap, int strokeGroupId, ViewPort inputViewPort) {
        throw new RuntimeException("Stub!");
    }

    public void drawOnBitmap(Bitmap bitmap, int strokeGroupId, int flags) {
        throw new RuntimeException("Stub!");
    }

    public void drawOnBitmap(Bitmap bitmap, int strokeGroupId, int flags, ViewPort inputViewPort) {
        throw new RuntimeException("Stub!");
    }

    public boolean setViewPortForStrokeGroup(int strokeGroupId, ViewPort inputViewPort) {
        throw new RuntimeException("Stub!");
    }

    public ViewPort getViewPort(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The synchronous form returns a boolean array. The async form returns nothing and instead
     * takes a subOperationId and an IActionCallback.
     */
    public boolean[] requestStrokeGroups(int[] strokeGroupIds, ViewPort[] inputViewPort) {
        throw new RuntimeException("Stub!");
    }

    public void requestStrokeGroupsAsync(int[] strokeGroupIds, ViewPort[] inputViewPort, int subOperationId, IPaintingCallBack.IActionCallback actionCallback) {
        throw new RuntimeException("Stub!");
    }

    public void deleteStrokeGroup(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    public boolean isStrokeGroupClean(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The stroke comes back through a WeakReference, so holding the result does not keep the
     * Stroke alive, and get() can return null once the Stroke is collected.
     */
    public WeakReference<Stroke> getStroke(int groupId, int index) {
        throw new RuntimeException("Stub!");
    }

    public List<Stroke> getStrokesFromReqGroup(int nPaintingId) {
        throw new RuntimeException("Stub!");
    }

    public List<Stroke> getStrokesFromReqGroup(int nPaintingId, boolean bWithDeleted) {
        throw new RuntimeException("Stub!");
    }

    public int[] getRequestedStrokeGroupIds() {
        throw new RuntimeException("Stub!");
    }

    @Override
    protected void onDetachedFromWindow() {
        throw new RuntimeException("Stub!");
    }

    public boolean dispatchPenEvent(MotionEvent ev) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        throw new RuntimeException("Stub!");
    }

    public void enableEraseMode(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    public boolean isEraseModeOn() {
        throw new RuntimeException("Stub!");
    }

    public void clearStrokeGroup(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    public void clearStrokeGroups(int[] strokeGroupIds) {
        throw new RuntimeException("Stub!");
    }

    public RectF getBoundingRectF(int strokeGroupID) {
        throw new RuntimeException("Stub!");
    }

    public void destroy() {
        throw new RuntimeException("Stub!");
    }

    public int getRequestedStrokeGroupCount() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void enablePainting(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean isPaintingEnable() {
        throw new RuntimeException("Stub!");
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        throw new RuntimeException("Stub!");
    }

    public void interceptPenEvent(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    /**
     * The save requests come in single-id, id-array and async forms, and each form has an overload
     * that adds a resetRecord flag.
     */
    public void requestSaveStrokeGroup(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    public void requestSaveStrokeGroup(int strokeGroupId, boolean resetRecord) {
        throw new RuntimeException("Stub!");
    }

    public void requestSaveStrokeGroupsAsync(int[] strokeGroupId, int subOperationId, IPaintingCallBack.IActionCallback actionCallback) {
        throw new RuntimeException("Stub!");
    }

    public void requestSaveStrokeGroupsAsync(int[] strokeGroupId, int subOperationId, IPaintingCallBack.IActionCallback actionCallback, boolean resetRecord) {
        throw new RuntimeException("Stub!");
    }

    public void requestSaveStrokeGroups(int[] strokeGroupIds) {
        throw new RuntimeException("Stub!");
    }

    public void requestSaveStrokeGroups(int[] strokeGroupIds, boolean resetRecord) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Listener registration comes in set and remove pairs for painting-view, stroke and cache
     * listeners.
     */
    @Override
    public void setOnPaintingViewListener(IPaintingView.OnPaintingViewListener l) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void removeOnPaintingViewListener(IPaintingView.OnPaintingViewListener l) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void setOnStrokeListener(IStrokeNotifyPaintingView.OnStrokeListener l) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void removeOnStrokeListener(IStrokeNotifyPaintingView.OnStrokeListener l) {
        throw new RuntimeException("Stub!");
    }

    public void enableTouchPainting(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    public boolean isInitialized() {
        throw new RuntimeException("Stub!");
    }

    public long getStrokeGroupMemorySize(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    public boolean isStrokeGroupModified(int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    public void setInkDrawingCacheRatio(float xRatio, float yRatio) {
        throw new RuntimeException("Stub!");
    }

    public void setOnCacheListener(HtcPaintingView.OnCacheListener l) {
        throw new RuntimeException("Stub!");
    }

    public void removeOnCacheListener(HtcPaintingView.OnCacheListener l) {
        throw new RuntimeException("Stub!");
    }

    public void clearInkDrawingCache() {
        throw new RuntimeException("Stub!");
    }

    public void setShowProcessingIndicator(boolean show) {
        throw new RuntimeException("Stub!");
    }

    public void setDrawingPartialInvalidate(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        throw new RuntimeException("Stub!");
    }

    public void setDocViewPort(ViewPort docViewPort) {
        throw new RuntimeException("Stub!");
    }

    public void setSeparatorDist(int separatorDist) {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void setEnabled(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    public void enableEditMode(boolean enable) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Cache state codes run from 0 to 2: not ready, ready and running. onCacheStateChanged
     * receives the previous and the new code as ints.
     */
    public interface OnCacheListener {
        int CACHE_STATE_NOT_READY = 0;
        int CACHE_STATE_READY = 1;
        int CACHE_STATE_RUNNING = 2;

        void onCacheStateChanged(int oldState, int newState);
    }
}
