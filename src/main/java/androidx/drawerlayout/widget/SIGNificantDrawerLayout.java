/*
 * Extends DrawerLayout so that, while a drawer is locked open, touches that land between the
 * locked drawer zones reach the content instead of being intercepted. The width of each zone comes
 * from a dimension attribute read once at construction. onInterceptTouchEvent maps the start and
 * end zones onto the left and right edges according to layout direction. The class sits in
 * DrawerLayout's own package because it overrides the package-private isContentView.
 */
package androidx.drawerlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.dalnedor.android.supportlibrary_cv4.R;

public class SIGNificantDrawerLayout extends DrawerLayout {

    /** Intercept touch offset of the start drawer. */
    private float mStartInterceptTouchOffset;

    /** Intercept touch offset of the end drawer. */
    private float mEndInterceptTouchOffset;


    /**
     * With no attributes, both offsets keep their default of 0. While a drawer is locked open, any
     * touch strictly inside the view's width then skips interception.
     */
    public SIGNificantDrawerLayout(Context context) {
        super(context);
        handleCustomAttributes(context, null, 0);
    }

    public SIGNificantDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleCustomAttributes(context, attrs, 0);
    }

    public SIGNificantDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handleCustomAttributes(context, attrs, defStyleAttr);
    }

    private void handleCustomAttributes(Context pContext, AttributeSet pAttributes, int pStyledAttributesDefStyles) {
        if (pAttributes != null && pContext != null) {
            TypedArray styledAttributes = pContext.obtainStyledAttributes(pAttributes, R.styleable.Significant_SIGNificantDrawerLayout, pStyledAttributesDefStyles, 0);
            try {
                // The defaults are the view's right and left edges, which are still 0 here because
                // no layout has run during construction.
                mStartInterceptTouchOffset = styledAttributes.getDimension(R.styleable.Significant_SIGNificantDrawerLayout_startInterceptTouchOffset, getRight());
                mEndInterceptTouchOffset = styledAttributes.getDimension(R.styleable.Significant_SIGNificantDrawerLayout_endInterceptTouchOffset, getLeft());
            } catch (Exception lException) {
                lException.printStackTrace();
            }
            finally {
                // The recycle call sits in finally so the TypedArray is returned even when reading
                // a dimension throws.
                styledAttributes.recycle();
            }
        }
    }

    @Override
    boolean isContentView(View pView) {
        return pView != null && super.isContentView(pView);
    }

    @Override
    public void setDrawerLockMode(int pDrawerLockMode) {
        super.setDrawerLockMode(pDrawerLockMode);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_OPEN || getDrawerLockMode(Gravity.END) == LOCK_MODE_LOCKED_OPEN) {
            boolean lIsLayoutRTL = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
            // In LTR the start drawer owns the left edge; in RTL the end drawer does. Example:
            // width 1080, LTR, start locked open with offset 300 and end unlocked gives a left
            // zone end of 300 and a right zone start of 1080. A touch at x 500 then skips
            // interception, while a touch at x 200 goes to the base class.
            float lLeftLockZoneEnd = lIsLayoutRTL ? 0 + (getDrawerLockMode(Gravity.END) == LOCK_MODE_LOCKED_OPEN ? mEndInterceptTouchOffset : 0) : 0 + (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_OPEN ? mStartInterceptTouchOffset : 0);
            float lRightLockZoneStart = lIsLayoutRTL ? getWidth() - (getDrawerLockMode(Gravity.START) == LOCK_MODE_LOCKED_OPEN ? mStartInterceptTouchOffset : 0) : getWidth() - (getDrawerLockMode(Gravity.END) == LOCK_MODE_LOCKED_OPEN ? mEndInterceptTouchOffset : 0);
            if (ev.getX() > lLeftLockZoneEnd && ev.getX() < lRightLockZoneStart) {
                return false;//touch lies between the locked drawer zones, do not intercept it
            }
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception pException) {
            Log.w(SIGNificantDrawerLayout.this.getClass().getSimpleName(), "Failed to execute onInterceptTouchEvent in base implementation of support library.", pException);
        }
        // This line is reached only when the base class throws; returning true makes this layout
        // take the gesture.
        return true;
    }
}
