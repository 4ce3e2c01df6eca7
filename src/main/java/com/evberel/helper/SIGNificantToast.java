package com.evberel.helper;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.evberel.signature_sdk.R;

/**
 * A wrapper around {@link android.widget.Toast} to handle multitude of SDK API/OS changes
 */
public class SIGNificantToast
{

    /**
     * These match Toast.LENGTH_SHORT and Toast.LENGTH_LONG, so duration is passed straight to
     * Toast.
     */
    public static final int LENGTH_SHORT = 0;

    public static final int LENGTH_LONG = 1;

    private Toast mToast;
    private final Callback mToastCallback;
    private boolean mIsToastDisplayingEnabled;

    public SIGNificantToast()
    {
        this(AppContext.mResources.getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    public SIGNificantToast(boolean isToastEnabled)
    {
        // Toast.Callback exists only from API 30 (R). Below that no callback is made, and
        // isShown() falls back to the toast's view.
        mToastCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new Callback() {
            @Override
            public void onToastShown()
            {
                super.onToastShown();
                mIsShown = true;
            }

            @Override
            public void onToastHidden()
            {
                super.onToastHidden();
                mIsShown = false;
            }
        } : null;
        mIsToastDisplayingEnabled = isToastEnabled;

    }

    /**
     * Leaves the toast showing when this wrapper is garbage-collected; it hides itself when its
     * duration ends.
     */
    @Override
    public void finalize()
    {
        mToast = null;
    }

    /**
     * Close the view if it's showing, or don't show it if it isn't showing yet.
     * You do not normally have to call this.  Normally view will disappear on its own
     * after the appropriate duration.
     * */
    public void cancel()
    {
        if (mToast != null) {
            mToast.cancel();
        }
    }

    /**
     * Show the view for the specified duration.
     * */
    public void show()
    {
        // When displaying is disabled, show() does nothing and isShown() stays false.
        if (mToast != null && mIsToastDisplayingEnabled) {
            mToast.show();
        }
    }

    public boolean isShown() {

        if (mToast != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above the shown state comes only from the callback flag; getView()
                // is not consulted there.
                return mToastCallback != null ? mToastCallback.isShown() : false;
            }
            if (mToast.getView() != null && mToast.getView().isShown()) {
                return true;
            }
        }

        return false;
    }

    abstract static class Callback extends Toast.Callback {
        protected boolean mIsShown;

        public boolean isShown() {
            return mIsShown;
        }
    };



    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param text     The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either
     *                 {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
     *
     */
    public static SIGNificantToast makeText(Context context, String text, int duration)
    {
        // The enable flag defaults to the bool resource read from this context.
        return makeText(context, text, duration, context.getResources().getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    /**
     * Make a standard toast that just contains a text view with the text from a resource.
     *
     * @param context  The context to use.  Usually your {@link android.app.Application}
     *                 or {@link android.app.Activity} object.
     * @param resId    The resource id of the string resource to use.  Can be formatted text.
     * @param duration How long to display the message.  Either
     *                 {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
     *
     */
    public static SIGNificantToast makeText(Context context, int resId, int duration)
    {
        return makeText(context, resId, duration, context.getResources().getBoolean(R.bool.pref_default_enable_toast_messages));
    }

    public static SIGNificantToast makeText(Context context, String text, int duration, boolean isToastDisplayingEnabled)
    {
        SIGNificantToast sigToast = new SIGNificantToast(isToastDisplayingEnabled);
        // The current activity, when set, is used instead of the given context. The other
        // overloads still read resources from the given context.
        sigToast.mToast = Toast.makeText(AppContext.mCurrentActivity != null ? AppContext.mCurrentActivity : context, text, duration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sigToast.mToast.addCallback(sigToast.mToastCallback);
        }

        return sigToast;
    }

    public static SIGNificantToast makeText(Context context, int resId, int duration, boolean isToastDisplayingEnabled)
    {
        return makeText(context, context.getResources().getString(resId), duration, isToastDisplayingEnabled);
    }
}
