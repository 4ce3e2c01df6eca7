/*
 * Declares a smaller quick-selection window with the same five listener interfaces as
 * HtcQuickSelectionWindow, but without action sets, description text or an outside-touch listener.
 * Its constructor and every method throw a RuntimeException with the message "Stub!", so no call
 * on it completes normally. The two window types share no code or state, and neither extends the
 * other.
 */
package com.htc.quickselection;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

public class QuickSelectionWindow implements
        KeyEvent.Callback,
        View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    public QuickSelectionWindow(android.content.Context context) {
        throw new RuntimeException("Stub!");
    }

    public void addButton(
            java.lang.Object obj,
            android.graphics.drawable.Drawable drawable,
            android.view.View.OnClickListener onclicklistener,
            android.util.EventLog$List list) {
        throw new RuntimeException("Stub!");
    }

    /**
     * As in HtcQuickSelectionWindow, dismiss and both show overloads lock the instance, while
     * isShowing, reset and the listener callbacks do not.
     */
    public synchronized void dismiss() {
        throw new RuntimeException("Stub!");
    }

    public boolean isShowing() {
        throw new RuntimeException("Stub!");
    }

    public void onCheckedChanged(android.widget.CompoundButton compoundbutton, boolean flag) {
        throw new RuntimeException("Stub!");
    }

    public void onClick(android.view.View view) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Together, the four key methods satisfy KeyEvent.Callback. Each is declared to return a
     * boolean but throws before producing one.
     */
    public boolean onKeyDown(int i, android.view.KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyLongPress(int i, android.view.KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyMultiple(int i, int j, android.view.KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyUp(int i, android.view.KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public void onItemClick(
            android.widget.AdapterView<?> adapterview,
            android.view.View view,
            int i,
            long l) {
        throw new RuntimeException("Stub!");
    }

    public boolean onTouch(android.view.View view, android.view.MotionEvent motionevent) {
        throw new RuntimeException("Stub!");
    }

    public void reset() {
        throw new RuntimeException("Stub!");
    }

    public synchronized void show(android.view.View view, android.graphics.Rect rect) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Same as the two-argument overload plus a boolean flag; neither one calls the other.
     */
    public synchronized void show(android.view.View view, android.graphics.Rect rect, boolean flag) {
        throw new RuntimeException("Stub!");
    }

}
