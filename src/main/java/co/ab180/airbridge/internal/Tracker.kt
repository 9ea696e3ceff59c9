/*
 * Declares the control surface that Sdk.start returns after calling startTracking on it: tracking
 * and session switches, lifecycle and event flushing, shutdown, and user identity and push token
 * input.
 */
package co.ab180.airbridge.internal

interface Tracker {
    fun startTracking()
    fun stopTracking()
    fun startSession()
    fun endSessionTracking()
    fun isSessionActive(): Boolean
    fun isTracking(): Boolean
    fun resumeTracking()
    fun onPlacementDeeplinkMove(deeplink: String)
    fun flushLifecycle()
    fun flushEvents()
    fun shutdown()
    fun close()
    fun resumeIfStopped()
    fun setTrackInSessionLifecycle(value: Boolean)
    fun setUserIdentity(id: String, email: String, phone: String, alias: Map<String, String>, attrs: Map<String, Any>)
    fun onPushToken(token: String)
}
