/*
 * Wraps Android Log under the fixed tag PPScale, or under a tag the caller gives, and writes an
 * empty string when the message is null.
 */
package com.dornenex.ppbase.util

import android.util.Log

object Logger {
    private const val TAG = "PPScale"

    @JvmStatic fun d(msg: String?) { Log.d(TAG, msg ?: "") }
    /**
     * Only this overload and rgbMessage take a tag from the caller.
     */
    @JvmStatic fun d(tag: String, msg: String?) { Log.d(tag, msg ?: "") }
    @JvmStatic fun e(msg: String?) { Log.e(TAG, msg ?: "") }
    @JvmStatic fun i(msg: String?) { Log.i(TAG, msg ?: "") }
    @JvmStatic fun v(msg: String?) { Log.v(TAG, msg ?: "") }
    @JvmStatic fun w(msg: String?) { Log.w(TAG, msg ?: "") }

    /** RGB light/sound mode messages (Borre). */
    @JvmStatic fun rgbMessage(tag: String, msg: String?) { Log.i(tag, msg ?: "") }
}
