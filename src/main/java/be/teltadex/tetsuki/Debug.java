/*
 * Logs debug messages under one tag only when the constant logging flag is true.
 */
package be.teltadex.tetsuki;

import android.util.Log;

public class Debug {
	public final static boolean logging = false;
	
	private static final String tag = "PandanetMobile";
	
	public static void log(String string)
	{
		if (logging)
			Log.d(tag, string);
	}
}
