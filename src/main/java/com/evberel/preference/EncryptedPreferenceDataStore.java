/*
 * Backs androidx preference screens with a SharedPreferences instance obtained through ContextKt,
 * either the default one or one chosen by name, and routes every typed get and put through it.
 * Each method checks the held instance for null first: getters then return the caller's default,
 * single puts log a warning, and putMany, remove and the listener calls do nothing. Writes go out
 * with commit, so each put has finished writing before it returns.
 */
package com.evberel.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceDataStore;

import com.evberel.extensions.ContextKt;
import com.evberel.helper.SIGNificantLog;

import java.util.Set;

public class EncryptedPreferenceDataStore extends PreferenceDataStore {
	private static final String DEBUG_TAG = "EncryptedPreferenceDataStore";

	/**
	 * Set once in a constructor and never reassigned; every method below tolerates it being null.
	 */
	private final SharedPreferences mEncryptedPrefs;

	public EncryptedPreferenceDataStore(Context context) {
		mEncryptedPrefs = ContextKt.getDefaultEncryptedSharedPreferences(context);
	}

	public EncryptedPreferenceDataStore(Context context, String preferencesName) {
		mEncryptedPrefs = ContextKt.getEncryptedSharedPreferences(context, preferencesName);
	}

	/**
	 * Exposes the underlying instance, possibly null, for callers that need the full
	 * SharedPreferences API.
	 */
	public SharedPreferences getPreferences() {
		return mEncryptedPrefs;
	}

	public void registerOnSharedPreferenceChangeListener(
		@Nullable SharedPreferences.OnSharedPreferenceChangeListener listener) {
		// A null listener is ignored rather than passed on, and so is a call while the preferences
		// are null.
		if (mEncryptedPrefs != null && listener != null) {
			mEncryptedPrefs.registerOnSharedPreferenceChangeListener(listener);
		}
	}

	public void unregisterOnSharedPreferenceChangeListener(
		@Nullable SharedPreferences.OnSharedPreferenceChangeListener listener) {
		if (mEncryptedPrefs != null && listener != null) {
			mEncryptedPrefs.unregisterOnSharedPreferenceChangeListener(listener);
		}
	}

	@SuppressWarnings("unchecked")
	@SafeVarargs
	public final void putMany(@Nullable Pair<String, ?>... entries) {
		if (mEncryptedPrefs != null && entries != null) {
			SharedPreferences.Editor editor = mEncryptedPrefs.edit();
			for (Pair<String, ?> entry : entries) {
				// Values are matched by runtime type in this order; any other type, such as
				// Double, is skipped without a warning.
				if (entry.second instanceof Boolean) {
					editor.putBoolean(entry.first, (Boolean)entry.second);
				} else if (entry.second instanceof String) {
					editor.putString(entry.first, (String)entry.second);
				} else if (entry.second instanceof Float) {
					editor.putFloat(entry.first, (Float)entry.second);
				} else if (entry.second instanceof Integer) {
					editor.putInt(entry.first, (Integer)entry.second);
				} else if (entry.second instanceof Long) {
					editor.putLong(entry.first, (Long)entry.second);
				} else if (entry.second instanceof Set) {
					// Any Set goes in as a string set through an unchecked cast.
					editor.putStringSet(entry.first, (Set<String>)entry.second);
				}
			}
			// commit runs synchronously on the calling thread and its boolean result is discarded.
			editor.commit();
		}
	}

	@Override
	public void putString(@Nullable String key, @Nullable String value) {
		if (mEncryptedPrefs != null) {
			// Each single put opens its own editor and commit, so several calls mean several
			// writes; putMany batches them instead.
			mEncryptedPrefs.edit().putString(key, value).commit();
		} else {
			SIGNificantLog.w(DEBUG_TAG, "Failed to put string with key '" + key + "', as preferences were null!");
		}
	}

	@Override
	public void putStringSet(@Nullable String key, @Nullable Set<String> values) {
		if (mEncryptedPrefs != null) {
			mEncryptedPrefs.edit().putStringSet(key, values).commit();
		} else {
			SIGNificantLog.w(DEBUG_TAG, "Failed to put string set with key '" + key + "', as preferences were null!");
		}
	}

	@Override
	public void putInt(@Nullable String key, int value) {
		if (mEncryptedPrefs != null) {
			mEncryptedPrefs.edit().putInt(key, value).commit();
		} else {
			SIGNificantLog.w(DEBUG_TAG, "Failed to put integer with key '" + key + "', as preferences were null!");
		}
	}

	@Override
	public void putLong(@Nullable String key, long value) {
		if (mEncryptedPrefs != null) {
			mEncryptedPrefs.edit().putLong(key, value).commit();
		} else {
			SIGNificantLog.w(DEBUG_TAG, "Failed to put long with key '" + key + "', as preferences were null!");
		}
	}

	@Override
	public void putFloat(@Nullable String key, float value) {
		if (mEncryptedPrefs != null) {
			mEncryptedPrefs.edit().putFloat(key, value).commit();
		} else {
			SIGNificantLog.w(DEBUG_TAG, "Failed to put float with key '" + key + "', as preferences were null!");
		}
	}

	@Override
	public void putBoolean(@Nullable String key, boolean value) {
		if (mEncryptedPrefs != null) {
			mEncryptedPrefs.edit().putBoolean(key, value).commit();
		} else {
			SIGNificantLog.w(DEBUG_TAG, "Failed to put boolean with key '" + key + "', as preferences were null!");
		}
	}

	public void remove(@Nullable String key) {
		// Only keys already present are removed, so a missing key triggers no write.
		if (mEncryptedPrefs != null && mEncryptedPrefs.contains(key)) {
			mEncryptedPrefs.edit().remove(key).commit();
		}
	}

	@SuppressWarnings("unused")
	public boolean contains(@Nullable String key) {
		if (mEncryptedPrefs != null) {
			// Reports false when the preferences are null, the same as for an absent key.
			return mEncryptedPrefs.contains(key);
		} else {
			return false;
		}
	}

	@Nullable
	@Override
	public String getString(@Nullable String key, @Nullable String defValue) {
		if (mEncryptedPrefs != null) {
			// A missing key yields defValue, and so do null preferences.
			return mEncryptedPrefs.getString(key, defValue);
		} else {
			return defValue;
		}
	}

	@Nullable
	@Override
	public Set<String> getStringSet(@Nullable String key, @Nullable Set<String> defValues) {
		if (mEncryptedPrefs != null) {
			return mEncryptedPrefs.getStringSet(key, defValues);
		} else {
			return defValues;
		}
	}

	@Override
	public int getInt(@Nullable String key, int defValue) {
		// For example, getInt("x", 3) returns 3 when "x" was never stored or the preferences are
		// null.
		if (mEncryptedPrefs != null) {
			return mEncryptedPrefs.getInt(key, defValue);
		} else {
			return defValue;
		}
	}

	@Override
	public long getLong(@Nullable String key, long defValue) {
		if (mEncryptedPrefs != null) {
			return mEncryptedPrefs.getLong(key, defValue);
		} else {
			return defValue;
		}
	}

	@Override
	public float getFloat(@Nullable String key, float defValue) {
		if (mEncryptedPrefs != null) {
			return mEncryptedPrefs.getFloat(key, defValue);
		} else {
			return defValue;
		}
	}

	@Override
	public boolean getBoolean(@Nullable String key, boolean defValue) {
		if (mEncryptedPrefs != null) {
			return mEncryptedPrefs.getBoolean(key, defValue);
		} else {
			return defValue;
		}
	}
}
