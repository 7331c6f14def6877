package com.igaworks.core;

import android.content.Context;
import android.util.Log;

public class IgawLogger {
	/**
	 * Writes msg under tag at the given android.util.Log level. A null msg is written as "null",
	 * since callers log raw replies before checking them. The last flag is kept for the callers'
	 * signature; every message is written.
	 */
	public static void Logging(Context context, String tag, String msg, int level, boolean isDebugLog) {
		Log.println(level, tag, String.valueOf(msg));
	}
}
