/*
 * Declares a CheckedTextView subclass with three constructors and a touch handler, each of which
 * throws a RuntimeException with the message "Stub!". Creating an instance or dispatching a touch
 * to it always ends in that exception.
 */
package com.htc.quickselection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CheckedTextView;

public class HtcCheckableImageView extends CheckedTextView {

    public HtcCheckableImageView(final Context context) {
        // Java requires the superclass constructor call as the first statement, so one comes
        // before the throw. It ignores this constructor's own arguments and passes nulls and zero.
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public HtcCheckableImageView(final Context context, final AttributeSet attributeset) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    public HtcCheckableImageView(final Context context, final AttributeSet attributeset, final int i) {
        super(null, null, 0);
        throw new RuntimeException("Stub!");
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        throw new RuntimeException("Stub!");
    }

}
