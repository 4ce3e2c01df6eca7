/*
 * Adds an AppCompat toolbar to the library's lock pattern screen, moves the info text below it and
 * turns back navigation into a cancelled result. onCreate calls super first, then builds an
 * AppCompatDelegate, inserts the inflated toolbar at the top of the content frame and registers it
 * as the support action bar. Toolbar navigation and the home menu item both end the screen the
 * same way.
 */
package com.evberel.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.evberel.signature_sdk.R;

import haibison.android.lockpattern.LockPatternActivity;

/**
 * Class for compatiblity with toolbar
 */
public class SIGNificantLockpatternActivity extends LockPatternActivity implements AppCompatCallback {

    /**
     * Inflated in onCreate and kept as the content frame's first child.
     */
    private Toolbar mLockpatternToolbar;
    private AppCompatDelegate delegate;

    /**
     * Initializes the screen
     * @param savedInstanceState bundle of a previous state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Its action mode events come back through the AppCompatCallback methods below.
        delegate = AppCompatDelegate.create(this, this);
        delegate.onCreate(savedInstanceState);

        ViewGroup parent = (FrameLayout) findViewById(android.R.id.content);

        // With attachToRoot false, the view is added explicitly at index 0 so it precedes the
        // existing children.
        mLockpatternToolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.lockpattern_toolbar, parent, false);
        mLockpatternToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_color));
        parent.addView(mLockpatternToolbar, 0);

        final TypedArray styled = getTheme().obtainStyledAttributes(new int[]{androidx.appcompat.R.attr.actionBarSize});
        // Falls back to 0 when the theme lacks actionBarSize, which leaves the text without a top
        // margin.
        final int toolbarSize = (int) styled.getDimension(0, 0);
        styled.recycle();

        final TextView textView = findViewById(haibison.android.lockpattern.R.id.alp_42447968_textview_info);
        textView.setTextColor(ContextCompat.getColor(this, R.color.evberel_infoText_foreground));

        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
        // The margin is 1.25 toolbar heights: a 56 px toolbar gives round(70.0) = 70 px, leaving a
        // gap below the toolbar.
        layoutParams.setMargins(0, Math.round(toolbarSize * 1.25f), 0, 0);

        textView.setLayoutParams(layoutParams);

        mLockpatternToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a cancel, as the home item does in onOptionsItemSelected.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        delegate.setSupportActionBar(mLockpatternToolbar);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode actionMode) {
    }

    @Override
    public void onSupportActionModeFinished(ActionMode actionMode) {
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Returning null lets AppCompat start the action mode itself.
        return null;
    }

    /**
     * Returns to the previous screen or other listener
     * @param item item which has been clicked
     * @return true for the home item, otherwise the result of the superclass
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
