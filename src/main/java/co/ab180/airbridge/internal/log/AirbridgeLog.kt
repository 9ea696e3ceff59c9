/*
 * Writes SDK warnings to the Android log under one fixed tag.
 */
package co.ab180.airbridge.internal.log

import android.util.Log

internal object AirbridgeLog {
    fun warn(message: String) = Log.w("TrackingSdk", message)
}
