/*
 * Stand-in for kObjects' Strings (org.kobjects.util, bundled with ksoap2). Only the helper that the app's
 * hidden-string decoders call is here: it decodes nothing, it only steps the decoder's cursor by one
 * (the loops that call it advance their cursor through it alone).
 */
package org.kobjects.util;

import java.lang.reflect.Field;

public class Strings
{
	/** Cursor fields of the decoders' state holders that call this, in the order tried. */
	private static final String[] CURSOR_FIELDS = {"index", "pieceE"};

	public static void n(Object cursor, Object same)
	{
		for (String name : CURSOR_FIELDS)
		{
			try
			{
				Field field = cursor.getClass().getDeclaredField(name);
				field.setAccessible(true);
				field.setInt(cursor, field.getInt(cursor) + 1);
				return;
			}
			catch (ReflectiveOperationException | RuntimeException e)
			{
				// not this holder's cursor; try the next name
			}
		}
	}
}
