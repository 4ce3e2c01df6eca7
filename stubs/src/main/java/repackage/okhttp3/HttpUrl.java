/*
 * Stand-in for the repackaged OkHttp URL class. The app uses no OkHttp API: only the helper that its
 * hidden-string decoders call is here. It decodes nothing and finds no table column (-1), so the
 * callers take their other branches.
 */
package repackage.okhttp3;

public class HttpUrl
{
	public static class Builder
	{
		public static int i(Object s1, Object s2, int width1, Object s3, Object s4, int width2, Object s5, Object s6,
				int width3, Object s7, Object s8, int width4, Object s9)
		{
			return -1;
		}
	}
}
