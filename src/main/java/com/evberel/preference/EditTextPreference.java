package com.evberel.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;

/**
 * Custom {@link Preference} class for an EditTextPreference.
 * <p>
 * This class uses a customized {@link EditTextPreferenceDialogFragment} fragment for the implementation
 * of the dialog to fields check.
 */
public class EditTextPreference extends androidx.preference.EditTextPreference {
    //=====================================================================================
    // Private static member variables
    //=====================================================================================
    /**
     * Internal preference change listener.
     * Masks the summary of password fields, otherwise forwards the new value to the
     * listener set on the preference.
     */
    private static final Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener =
            (preference, newValue) -> {
        // newValue must not be null, because toString is called on it unconditionally.
        final String value = newValue.toString();

        // For password fields the real text never reaches the summary, and the forwarded listener
        // is not called either.
        if (preference instanceof EditTextPreference
                && ((EditTextPreference) preference).isPasswordField()) {
            if (value.length() > 0) {
                // The mask is always five asterisks, whatever the password's length, so the
                // summary does not reveal it.
                preference.setSummary("*****");
            } else {
                preference.setSummary("");
            }
        } else if (preference instanceof EditTextPreference) {
            // For non-password fields the caller's listener is reached only through this wrapper,
            // because the wrapper is what the superclass holds.
            OnPreferenceChangeListener listener =
                    ((EditTextPreference) preference).getChangeListener();
            if (listener != null) {
                listener.onPreferenceChange(preference, newValue);
            }
        }
        // Returning true means every change is accepted and persisted; the forwarded listener's
        // return value is ignored.
        return true;
    };

    //=====================================================================================
    // Private member variables
    //=====================================================================================
    private OnPreferenceChangeListener mChangeListener;
    private boolean mUsePreference;
    private boolean mIsPasswordField;
    /**
     * These two flags are package-private so the nested dialog fragment can read them through
     * sPreference.
     */
    boolean mAllowZero;
    boolean mAllowEmptyText;

    //=====================================================================================
    // Public methods to fulfill the superclass contract
    //=====================================================================================
    @Override
    public void setOnPreferenceChangeListener(OnPreferenceChangeListener onPreferenceChangeListener) {
        // The caller's listener is stored here instead of being passed to super, so that
        // sBindPreferenceSummaryToValueListener always runs first.
        mChangeListener = onPreferenceChangeListener;
        // The superclass always holds the static wrapper, never the caller's listener directly.
        super.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(this,
                AppContext.mPreferences.getString(getKey(), ""));
    }

    /**
     * Returns the internal {@link OnPreferenceChangeListener}.
     *
     * @return The internal {@link OnPreferenceChangeListener} of a preference field.
     */
    public OnPreferenceChangeListener getChangeListener() {
        return mChangeListener;
    }

    //=====================================================================================
    // Constructor
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows custom attributes like "useEditTextPref", "canBeEmpty", "canBeZero" and
     * "isPasswordField".
     *
     * @param context The context of the activity where the preference is used.
     * @param attrs   The set of attributes for the preference.
     */
    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        handleCustomAttributes(context, attrs, 0);
    }

    //-------------------------------------------------------------------------------------
    /**
     * Constructor allows custom attributes like "useEditTextPref", "canBeEmpty", "canBeZero" and
     * "isPasswordField".
     *
     * @param context      The context of the activity where the preference is used.
     * @param attrs        The set of attributes for the preference.
     * @param defStyleAttr The default style attribute resource.
     */
    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        handleCustomAttributes(context, attrs, defStyleAttr);
    }

    //-------------------------------------------------------------------------------------
    public EditTextPreference(Context context) {
        // Without attrs, all custom flags keep their field defaults of false. That means empty
        // text and zero are rejected unless the flags are set some other way.
        super(context);
    }

    //=====================================================================================
    // Private methods used in constructor
    //=====================================================================================

    //-------------------------------------------------------------------------------------
    /**
     * Reads the values of the special attributes of the {@link EditTextPreference}.
     *
     * @param context      The context of the activity where the preference is used.
     * @param attrs        The set of attributes for the preference.
     * @param defStyleAttr The default style attribute resource.
     */
    private void handleCustomAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        /*
        Create the TypedArray with the style attributes.
        Attributes of the given defStyleAttr will be overwritten by
        attributes specified with attrs.
         */
        TypedArray styledAttributes =
                context.obtainStyledAttributes(attrs, R.styleable.Significant_EditTextPreference,
                                               defStyleAttr, 0);
        try {
            mUsePreference = styledAttributes.getBoolean(
                    R.styleable.Significant_EditTextPreference_useEditTextPref, true);
            // canBeEmpty and canBeZero both default to true, so validation is applied only when
            // the XML turns it on.
            mAllowEmptyText = styledAttributes.getBoolean(
                    R.styleable.Significant_EditTextPreference_canBeEmpty, true);
            mAllowZero = styledAttributes.getBoolean(
                    R.styleable.Significant_EditTextPreference_canBeZero, true);
            // isPasswordField defaults to false, so masking is opt-in.
            mIsPasswordField = styledAttributes.getBoolean(
                    R.styleable.Significant_EditTextPreference_isPasswordField, false);
        } catch (Exception e) {
            // If an exception is thrown partway through, the flags read so far keep their values
            // and the rest stay false.
            e.printStackTrace();
        } finally {
            styledAttributes.recycle();
        }
    }

    //=====================================================================================
    // Public methods
    //=====================================================================================
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onClick() {
        // AppContext.mCurrentActivity must be a FragmentActivity; any other type throws
        // ClassCastException here.
        FragmentActivity currentActivity = (FragmentActivity) AppContext.mCurrentActivity;

        FragmentManager fm = currentActivity.getSupportFragmentManager();
        Fragment fragment;
        fragment = fm.findFragmentByTag(getKey());
        boolean customPreferenceAlreadyOpen = PreferenceHelper
                .isAnyCustomPreferenceAlreadyOpen(fm.getFragments());
        // A new dialog opens only if none is already shown under this key and no other custom
        // preference dialog is open, which prevents stacked dialogs from double taps.
        if (fragment == null && !customPreferenceAlreadyOpen) {
            EditTextPreferenceDialogFragment editTextPref = EditTextPreferenceDialogFragment
                    .newInstance(getKey());
            // The preference is stored in a static field, so only the most recently opened
            // dialog's preference is visible to any fragment instance.
            editTextPref.setPreference(this);

            if (isPasswordField()) {
                try {
                    // The input-type listener is set on the preference before show(), because the
                    // library applies it when the dialog view is bound.
                    setOnBindEditTextListener(
                            editText -> editText.setInputType(
                                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                } catch (Exception e) {
                    SIGNificantLog.e(
                            "Change input type for " + getKey() + " failed.\n" +
                            "Password is visible by editing it!!", null);
                }
            } else if (AppContext.mResources.getString(R.string.pref_key_autosync_intervall)
                    .equals(getKey())) {
                try {
                    setOnBindEditTextListener(
                            editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
                } catch (Exception e) {
                    SIGNificantLog.e(
                            "Change input type for main_settings_autosync_intervall failed.\n" +
                            "There is possible to enter letters!!", null);
                }
            }

            // The dialog targets the last fragment in the manager's list, so the settings fragment
            // must be the most recently added one.
            editTextPref.setTargetFragment(fm.getFragments().get(fm.getFragments().size() - 1), 0);
            // The key serves as the fragment tag, which is what findFragmentByTag checks on the
            // next click.
            editTextPref.show(fm, getKey());
        }
    }

    //-------------------------------------------------------------------------------------
    /**
     * Returns the flag {@link #mUsePreference}.
     *
     * @return boolean with the value for mUsePreference , i.e. <code>true</code> this preference
     * field is being used.
     */
    public boolean isPreferenceUsed() {
        return mUsePreference;
    }

    /**
     * Returns the flag {@link #mIsPasswordField}.
     *
     * @return boolean with the value for mIsPasswordField. A value of <code>true</code> indicates
     * that this field is a password field.
     */
    public boolean isPasswordField() {
        return mIsPasswordField;
    }

    //=====================================================================================
    // Override methods
    //=====================================================================================
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
    }

    //=====================================================================================
    // Public static classes
    //=====================================================================================
    public static class EditTextPreferenceDialogFragment extends EditTextPreferenceDialogFragmentCompat {
        private EditText mEditText;
        public static EditTextPreference sPreference;

        //-------------------------------------------------------------------------------------
        public EditTextPreferenceDialogFragment() {}

        //-------------------------------------------------------------------------------------
        /**
         * Returns an instance of the custom {@link EditTextPreferenceDialogFragment}.
         *
         * @param key Key for the {@link androidx.preference.Preference} to retrieve.
         * @return A instance of {@link EditTextPreferenceDialogFragment}.
         */
        public static EditTextPreferenceDialogFragment newInstance(String key) {
            // The private constructor puts the key in the arguments, which the compat dialog base
            // class uses to look up its preference.
            return new EditTextPreferenceDialogFragment(key);
        }

        //-------------------------------------------------------------------------------------
        /**
         * Constructor of the {@link EditTextPreferenceDialogFragment} that stores the
         * preference key in the fragment arguments.
         *
         * @param key Key for the {@link androidx.preference.Preference} to retrieve.
         */
        private EditTextPreferenceDialogFragment(String key) {
            // The public no-argument constructor is still needed, so the framework can recreate
            // the fragment after a configuration change.
            super();

            Bundle bundle = new Bundle(1);
            bundle.putString("key", key);
            setArguments(bundle);
        }

        //-------------------------------------------------------------------------------------
        /**
         * Sets the preference to check.
         *
         * @param preference The {@link EditTextPreference} to check.
         */
        public void setPreference(EditTextPreference preference) {
            sPreference = preference;
        }

        //-------------------------------------------------------------------------------------
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            // Super is called first with the original button, then again below with the resolved
            // result. That second call is what the base class uses to decide whether to save.
            super.onClick(dialogInterface, which);

            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (mEditText != null) {
                        // Surrounding whitespace is trimmed before validation, so input that is
                        // only spaces counts as empty.
                        String string = mEditText.getText().toString().trim();
                        if (sPreference == null) {
                            sPreference = (EditTextPreference) getPreference();
                        }

                        /*
                          If the new value cannot be empty and there is nothing entered, the
                          change of the preference value is prevented
                          by using -2 as parameter instead of -1.
                         */
                        if ((!sPreference.mAllowEmptyText) && TextUtils.isEmpty(string)) {
                            // Passing BUTTON_NEGATIVE makes the base class treat the dialog as
                            // cancelled, so the stored value stays unchanged.
                            super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                            return;
                        }

                        /*
                          For numeric input, values that cannot be parsed or a zero that is
                          not allowed are rejected by passing -2 to the super class.
                         */
                        if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                            // The check compares input type exactly with TYPE_CLASS_NUMBER, so a
                            // numeric field with extra flags set skips this validation.
                            try {
                                // Values outside the int range, or with signs or decimals, make
                                // parseInt throw, and they are rejected like non-numeric text.
                                int number = Integer.parseInt(string);
                                if ((!sPreference.mAllowZero) && (number == 0)) {
                                    super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // With numeric input, empty text also falls into this path, even
                                // when empty text is allowed.
                                super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                                return;
                            }
                        }
                    }

                    // The positive result is reached only after every check passes, or when
                    // mEditText was never bound.
                    super.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                    dialogInterface.dismiss();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    super.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                    dialogInterface.dismiss();
                    break;

                default:
                    break;
            }
        }

        //-------------------------------------------------------------------------------------
        @SuppressWarnings("RestrictedApi")
        @Override
        @SuppressLint("RestrictedApi")
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            // android.R.id.edit is the id that the library's edit-text dialog layout uses for its
            // input field.
            mEditText = view.findViewById(android.R.id.edit);
        }

        //-------------------------------------------------------------------------------------
        @Override
        @SuppressLint("RestrictedApi")
        protected boolean needInputMethod() {
            // Returning true asks the dialog to show the soft keyboard when it opens.
            return true;
        }
    }
}
