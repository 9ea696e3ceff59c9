/*
 * same checks only nullness; prepareIntent adds the BROWSABLE category to the given intent.
 */
package co.ab180.airbridge.internal.util

import android.content.Intent

internal object CommonUtils {
    fun same(a: Any?, b: Any?) = (a == null) == (b == null)

    fun prepareIntent(intent: Intent) = intent.addCategory(Intent.CATEGORY_BROWSABLE)
}
