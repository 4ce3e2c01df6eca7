/*
 * Shows a drawer header whose whole content comes from a NavigationDrawerTopBarSetupListener. The
 * constructors only call the superclass. The child views exist only after setSetupListener
 * inflates the header layout into this view, looks up its parts and calls update. update asks the
 * listener whether the bar is shown, whether each of the two optional buttons appears with its
 * image and click action, what the title says and whether the divider is visible. It can be called
 * again to refresh the bar when the listener's answers change.
 */
package com.evberel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberel.helper.AppContext;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.signature_sdk.R;

public class NavigationDrawerTopBar extends RelativeLayout {

    // UI elements
    protected NavigationDrawerTopBarSetupListener mSetupListener;
    /**
     * Each of these view fields stays null until setSetupListener has inflated the layout.
     */
    protected ImageView                           mButtonStart;
    protected ImageView                           mButtonEnd;
    protected TextView                            mTitleText;
    protected View                                mTitleDividerView;


    public NavigationDrawerTopBar(Context context) {
        super(context);
    }

    public NavigationDrawerTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationDrawerTopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NavigationDrawerTopBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setSetupListener(NavigationDrawerTopBarSetupListener inSetupListener) {
        // A null listener is ignored, leaving the bar uninflated and any earlier listener in
        // place.
        if (inSetupListener != null) {
            // Set data member
            mSetupListener = inSetupListener;

            // Inflate xml layout
            AppContext.getLayoutInflater(true).inflate(R.layout.navigation_drawer_topbar_layout, this, true);

            // Lookup UI elements
            this.mButtonStart = (ImageView) findViewById(R.id.nav_drawer_title_button_start);
            this.mButtonEnd = (ImageView) findViewById(R.id.nav_drawer_title_button_end);
            this.mTitleText = (TextView) findViewById(R.id.nav_drawer_title);
            this.mTitleDividerView= findViewById(R.id.nav_drawer_title_divider);

            // Update after init
            this.update();
        }
    }

    public void update() {
        if (mSetupListener != null) {
            // Use title bar or not
            setVisibility((mSetupListener.shouldTitleBarBeUsed()) ? View.VISIBLE : View.GONE);

            // Assign UI actions
            if (this.mButtonStart != null) {
                // The button listener is fetched again on every update. The click handler is
                // replaced each time, so a click always runs the listener from the latest update.
                final NavigationDrawerTopBarButtonSetupListener startButtonSetupListener = mSetupListener.getStartTitleButtonSetupListener();
                // A missing button listener, or one that declines, hides the button with GONE, so
                // it takes no layout space.
                if (startButtonSetupListener != null && startButtonSetupListener.shouldTitleButtonBeUsed()) {
                    this.mButtonStart.setVisibility(View.VISIBLE);
                    this.mButtonStart.setImageResource(startButtonSetupListener.getTitleButtonImageResource());
                    this.mButtonStart.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startButtonSetupListener.executeTitleButtonClick();
                        }
                    });
                } else
                    this.mButtonStart.setVisibility(View.GONE);
            }
            if (this.mButtonEnd != null) {
                // Same rule as the start button, using the listener's end-button setup.
                final NavigationDrawerTopBarButtonSetupListener endButtonSetupListener = mSetupListener.getEndTitleButtonSetupListener();
                if (endButtonSetupListener != null && endButtonSetupListener.shouldTitleButtonBeUsed()) {
                    this.mButtonEnd.setVisibility(View.VISIBLE);
                    this.mButtonEnd.setImageResource(endButtonSetupListener.getTitleButtonImageResource());
                    this.mButtonEnd.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            endButtonSetupListener.executeTitleButtonClick();
                        }
                    });
                } else
                    this.mButtonEnd.setVisibility(View.GONE);
            }

            // Title text
            if (mTitleText != null) {
                // The title text is taken from the listener on every update, so calling update
                // refreshes it.
                this.mTitleText.setText(mSetupListener.getTitleText());
            }

            // Divider
            // Can be explicitly configured off if desired
            if (mTitleDividerView != null) {
                // The divider is hidden with GONE when the listener turns it off.
                mTitleDividerView.setVisibility((mSetupListener.shouldTitleBarDividerBeUsed()) ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Returns null until setSetupListener has inflated the layout.
     */
    public ImageView getButtonEnd() {
        return mButtonEnd;
    }
}
