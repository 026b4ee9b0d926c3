/*
 * Thin static wrapper that writes a debug-level message to Android's log.
 */
package com.beldavel.LLActivity.util;

import android.util.Log;

public class LLCustomDebug {
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
