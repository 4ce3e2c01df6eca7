/*
 * Stand-in for the repackaged OkHttp client class. The app uses no OkHttp API: only the helper that its
 * hidden-string decoders call is here. It decodes nothing, it only steps the decoder's loop position by
 * one (the loops that call it advance through it alone).
 */
package repackage.okhttp3;

import java.lang.reflect.Field;

public class OkHttpClient
{
	public static class Builder
	{
		/** Position fields of the decoders' state holders that call this, in the order tried. */
		private static final String[] POSITION_FIELDS = {"highBound", "index", "position"};

		public static void b(Object state, Object same)
		{
			for (String name : POSITION_FIELDS)
			{
				try
				{
					Field field = state.getClass().getDeclaredField(name);
					field.setAccessible(true);
					field.setInt(state, field.getInt(state) + 1);
					return;
				}
				catch (ReflectiveOperationException | RuntimeException e)
				{
					// not this holder's position; try the next name
				}
			}
		}
	}
}
