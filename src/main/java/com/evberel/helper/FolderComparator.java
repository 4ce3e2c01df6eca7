/*
 * Supplies a comparator that orders folders by name while ignoring case.
 */
package com.evberel.helper;

import android.os.Build;

import com.evberel.signature.Folder;

import java.util.Comparator;
import java.util.Locale;

public class FolderComparator
{
	public static Comparator<Folder> NAME = new Comparator<Folder>()
	{
		public int compare(Folder folder1, Folder folder2)
		{
			// Both names are lowercased, with the display locale on API 24 and later and the
			// default locale before that. They are then compared with String.compareTo, so the
			// order follows UTF-16 code units rather than locale collation. Folder names must not
			// be null.
			return folder1.getName().toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).compareTo(folder2.getName().toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()));
		}
	};
}
