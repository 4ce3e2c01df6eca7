/*
 * Abstract pen type built on BasePen that exposes brush settings: an optional pattern bitmap,
 * size, angle and opacity jitter, spacing, a minimum alpha, and jitter bitmaps that can be
 * prefetched and then fetched for a given brush size. Seven public KEY_ string constants are
 * declared alongside. The constructor and every method throw a RuntimeException, so only the
 * signatures are defined here.
 */
package com.htc.painting.engine;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.painting.engine.render.IRenderEngine;
import com.htc.painting.tool.pen.BasePen;
import com.htc.painting.tool.pen.ReadOnlyPenProps;

import java.util.List;

public abstract class HtcPen extends BasePen {
    public static final String KEY_HAVE_BRUSH_PATTERN = "_brush_have_pattern";
    public static final String KEY_BRUSH_PATTERN_RESID = "_brush_pattern_resource_id";
    public static final String KEY_BRUSH_SIZE_JITTER = "_brush_size_jitter";
    public static final String KEY_BRUSH_ANGLE_JITTER = "_brush_angle_jitter";
    public static final String KEY_BRUSH_SPACING = "_brush_spacing";
    public static final String KEY_BRUSH_OPACITY_JITTER = "_brush_opacity_jitter";
    public static final String KEY_ALPHA_MINIMUM = "_opacity_minimum";

    /**
     * Passes nulls to BasePen's constructor instead of its own arguments, then throws.
     */
    public HtcPen(Context context, Integer renderId, ReadOnlyPenProps props) {
        super(null, null, null);
        throw new RuntimeException("Stub!");
    }

    protected boolean haveBrushPattern() {
        throw new RuntimeException("Stub!");
    }

    public Bitmap getBushPattern() {
        throw new RuntimeException("Stub!");
    }

    public float getSizeJitter() {
        throw new RuntimeException("Stub!");
    }

    public float getAngleJitter() {
        throw new RuntimeException("Stub!");
    }

    public float getOpacityJitter() {
        throw new RuntimeException("Stub!");
    }

    public float getSpacing() {
        throw new RuntimeException("Stub!");
    }

    public float getAlphaMinimum() {
        throw new RuntimeException("Stub!");
    }

    protected Bitmap preparePatternBrush() {
        throw new RuntimeException("Stub!");
    }

    public boolean canPrefetchJitterBitmaps() {
        throw new RuntimeException("Stub!");
    }

    public void prefetchJitterBitmaps() {
        throw new RuntimeException("Stub!");
    }

    public List<Bitmap> getJitterBitmaps(float brushSize) {
        throw new RuntimeException("Stub!");
    }

    /**
     * This nested abstract subtype re-declares getRenderEngine as abstract, so any concrete eraser
     * must supply its own IRenderEngine.
     */
    public abstract static class EraserPen extends HtcPen {
        public EraserPen(Context context, Integer renderId, ReadOnlyPenProps props) {
            super(null, null, null);
            throw new RuntimeException("Stub!");
        }

        @Override
        public abstract IRenderEngine getRenderEngine();
    }
}
