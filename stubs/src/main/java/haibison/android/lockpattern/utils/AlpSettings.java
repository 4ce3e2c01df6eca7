/*
 * Stand-in for the settings of the lock-pattern library (haibison.android.lockpattern.utils.AlpSettings):
 * its options and the saved pattern, kept in the library's own SharedPreferences. The pattern is kept
 * as a SHA-256 digest of its dot sequence, never as the dots themselves.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class AlpSettings
{
	private static final String PREFERENCES = "haibison.android.lockpattern.settings";

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static class Display
	{
		private static final String KEY_STEALTH_MODE = "stealth_mode";

		/** In stealth mode the pattern screen does not show the path being drawn. */
		public static void setStealthMode(Context context, boolean stealthMode)
		{
			preferences(context).edit().putBoolean(KEY_STEALTH_MODE, stealthMode).commit();
		}

		public static boolean isStealthMode(Context context)
		{
			return preferences(context).getBoolean(KEY_STEALTH_MODE, false);
		}
	}

	public static class Security
	{
		private static final String KEY_AUTO_SAVE_PATTERN = "auto_save_pattern";
		private static final String KEY_PATTERN = "pattern";

		/** With auto-save on, a newly created pattern is saved here and compared against later. */
		public static void setAutoSavePattern(Context context, boolean autoSave)
		{
			preferences(context).edit().putBoolean(KEY_AUTO_SAVE_PATTERN, autoSave).commit();
		}

		public static boolean isAutoSavePattern(Context context)
		{
			return preferences(context).getBoolean(KEY_AUTO_SAVE_PATTERN, false);
		}

		/** The saved pattern (its digest), or null if none is saved. */
		public static char[] getPattern(Context context)
		{
			String pattern = preferences(context).getString(KEY_PATTERN, null);
			return pattern == null ? null : pattern.toCharArray();
		}

		public static void setPattern(Context context, char[] pattern)
		{
			preferences(context).edit().putString(KEY_PATTERN, pattern == null ? null : new String(pattern)).commit();
		}
	}
}
