/*
 * Event arguments for stroke notifications. The base type carries the stroke as a WeakReference
 * plus a group id. One nested subtype adds a status change with old and new StrokeStatus values;
 * the other adds a move position with an ending state. Every constructor and getter throws a
 * RuntimeException, so only the shape of these events is defined.
 */
package com.htc.painting.engine;

import android.graphics.PointF;

import com.htc.painting.engine.stroke.Stroke;

import java.lang.ref.WeakReference;

public class StrokeEventArg {

    public static class StrokeStatusChangeEventArg extends StrokeEventArg {
        public StrokeStatus mNewValue;
        public StrokeStatus mOldValue;

        /**
         * Passes null and 0 to the base constructor, which itself throws, so these subtypes cannot
         * be built either.
         */
        public StrokeStatusChangeEventArg(Stroke stroke, int strokeGroupId, StrokeStatus oldValue, StrokeStatus newValue) {
            super(null, 0);
            throw new RuntimeException("Stub!");
        }
    }

    public static class StrokeMoveEventArg extends StrokeEventArg {
        protected StrokeEndingState mState;
        protected PointF mPos;

        public StrokeMoveEventArg(Stroke stroke, int strokeGroupId, PointF pos) {
            super(null, 0);
            throw new RuntimeException("Stub!");
        }

        public StrokeMoveEventArg(Stroke stroke, int strokeGroupId, PointF pos, StrokeEndingState state) {
            super(null, 0);
            throw new RuntimeException("Stub!");
        }

        public PointF getPos() {
            throw new RuntimeException("Stub!");
        }

        public StrokeEndingState getEndingState() {
            throw new RuntimeException("Stub!");
        }
    }

    public enum StrokeEndingState {
        ForceEnding,
        NotEnding,
        Standard
    }

    public enum StrokeStatus {
        Deleted,
        Effective,
        Ineffective
    }

    /**
     * Because this is a weak reference, a listener that keeps the event does not keep the Stroke
     * reachable.
     */
    protected WeakReference<Stroke> mStoke;

    public StrokeEventArg(Stroke stroke, int strokeGroupId) {
        throw new RuntimeException("Stub!");
    }

    public WeakReference<Stroke> getStroke() {
        throw new RuntimeException("Stub!");
    }

    public int getGroupId() {
        throw new RuntimeException("Stub!");
    }
}
