/*
 * Declares a quick-selection window type with methods to add buttons and action sets, show it
 * against a view and rectangle, show or hide description text, register an outside-touch listener,
 * and dismiss or reset it. Every constructor and method, including those of its nested Action and
 * ActionSet classes, throws a RuntimeException with the message "Stub!". It implements five
 * listener interfaces, so one window instance can be passed wherever a key callback, click, touch,
 * item-click or checked-change listener is expected.
 */
package com.htc.quickselection;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

public class HtcQuickSelectionWindow implements
        KeyEvent.Callback,
        View.OnClickListener,
        View.OnTouchListener,
        AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Inner class whose only constructor is private and throws, so no Action can be built outside
     * this class. Its getters are static and take no arguments, so they read no per-action state.
     */
    class Action {

        private Action() {
            throw new RuntimeException("Stub!");
        }

        private static String getDescription() {
            throw new RuntimeException("Stub!");
        }

        private static Object getID() {
            throw new RuntimeException("Stub!");
        }

        private static android.view.View.OnClickListener getListener() {
            throw new RuntimeException("Stub!");
        }
    }

    /**
     * Nested interfaces are implicitly static, so an implementation needs no window instance. A
     * listener is handed to setOutsideTouchListener, and its single method receives a MotionEvent.
     */
    public interface OutsideTouchListener {

        public abstract void onOutsideTouched(MotionEvent motionevent);
    }

    /**
     * Non-static inner class, so each instance must be created through an existing window, as
     * window.new ActionSet(). Both constructors, including the int variant, throw before
     * returning.
     */
    public class ActionSet {

        public boolean AddAction(final Object obj, final String s, final View.OnClickListener onclicklistener) {
            throw new RuntimeException("Stub!");
        }

        public int count() {
            throw new RuntimeException("Stub!");
        }

        public Action getAction(final int i) {
            throw new RuntimeException("Stub!");
        }

        public Drawable getIcon() {
            throw new RuntimeException("Stub!");
        }

        public boolean removeAction(final Object obj) {
            throw new RuntimeException("Stub!");
        }

        public void setIcon(final Drawable drawable) {
            throw new RuntimeException("Stub!");
        }

        public ActionSet() {
            throw new RuntimeException("Stub!");
        }

        public ActionSet(final int i) {
            throw new RuntimeException("Stub!");
        }
    }

    public HtcQuickSelectionWindow(final Context context) {
        throw new RuntimeException("Stub!");
    }

    public void HideDescription() {
        throw new RuntimeException("Stub!");
    }

    public void ShowDescription(final String s) {
        throw new RuntimeException("Stub!");
    }

    public void addActionSet(final ActionSet actionset) {
        throw new RuntimeException("Stub!");
    }

    public void addButton(
            final Object obj,
            final Drawable drawable,
            final android.view.View.OnClickListener onclicklistener,
            final String s) {
        throw new RuntimeException("Stub!");
    }

    /**
     * dismiss, fakeDismiss and both show overloads are synchronized on the window, so on one
     * instance these calls run one at a time. isShowing, reset and the listener callbacks take no
     * lock.
     */
    public synchronized void dismiss() {
        throw new RuntimeException("Stub!");
    }

    public synchronized void fakeDismiss() {
        throw new RuntimeException("Stub!");
    }

    public boolean isShowing() {
        throw new RuntimeException("Stub!");
    }

    public void onCheckedChanged(final CompoundButton compoundbutton, final boolean flag) {
        throw new RuntimeException("Stub!");
    }

    public void onClick(final View view) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyDown(final int i, final KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyLongPress(final int i, final KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyMultiple(final int i, final int j, final KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public boolean onKeyUp(final int i, final KeyEvent keyevent) {
        throw new RuntimeException("Stub!");
    }

    public void onItemClick(final AdapterView<?> adapterview, final View view, final int i, final long j) {
        throw new RuntimeException("Stub!");
    }

    public boolean onTouch(final View view, final MotionEvent motionevent) {
        throw new RuntimeException("Stub!");
    }

    public void reset() {
        throw new RuntimeException("Stub!");
    }

    public void setOutsideTouchListener(final OutsideTouchListener outsidetouchlistener) {
        throw new RuntimeException("Stub!");
    }

    /**
     * This overload does not delegate to the three-argument one; each throws on its own.
     */
    public synchronized void show(final View view, final Rect rect) {
        throw new RuntimeException("Stub!");
    }

    public void showDescriptionWithProgress(final String s, final boolean flag) {
        throw new RuntimeException("Stub!");
    }

    /**
     * Takes an extra boolean named for a progress bar. Like the two-argument overload, it is
     * synchronized and throws.
     */
    public synchronized void show(final View view, final Rect rect, final boolean isProgressbar) {
        throw new RuntimeException("Stub!");
    }

}
