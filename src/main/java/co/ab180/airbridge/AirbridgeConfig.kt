/*
 * Holds the settings Sdk.start registers as a Koin singleton, plus two callback types for deferred
 * deeplinks.
 */
package co.ab180.airbridge

import android.net.Uri

class AirbridgeConfig(
    val endpoint: String,
    val sessionTimeoutMillis: Long = 5 * 60 * 1000L,
    val isTrackInSessionLifeCycleEventEnabled: Boolean = false,
    val isTransmitEventOnBackgroundEnabled: Boolean = false,
    val onDeferredDeeplinkReceiveListener: OnDeferredDeeplinkReceiveListener? = null,
    val onDeferredDeeplinkDetermineListener: OnDeferredDeeplinkDetermineListener? = null,
)

fun interface OnDeferredDeeplinkReceiveListener {
    fun shouldLaunchReceivedDeferredDeeplink(uri: Uri): Boolean
}

fun interface OnDeferredDeeplinkDetermineListener {
    fun onLaunchDeterminedDeferredDeeplink()
}
