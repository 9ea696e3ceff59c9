/*
 * Turns app lifecycle signals, opening intents, stored events and push tokens into Seed objects,
 * and hands each one to the lifecycle handler through a single tracker runner. startTracking
 * begins observing the event buffer and collecting FlowSignal. Each signal is routed to an open,
 * background or session-expiry handler, which picks a SeedType and then either enqueues a seed or
 * only resumes the lifecycle. Atomic flags hold the shared state: trackingEnabled gates every
 * enqueue, sessionActive guards the event-store subscription, and stopped and transmitPaused
 * decide whether resumeIfStopped acts. shutdown undoes startTracking and marks the tracker
 * stopped.
 */
package co.ab180.airbridge.internal

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.event.Seed
import co.ab180.airbridge.internal.LifecycleFlow.FlowSignal
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.log.AirbridgeLog
import co.ab180.airbridge.internal.model.EventConverter
import co.ab180.airbridge.internal.model.type.SeedType
import co.ab180.airbridge.internal.model.type.TriggerType
import co.ab180.airbridge.internal.runner.TaskRunner
import co.ab180.airbridge.internal.store.EventStore
import co.ab180.airbridge.internal.util.CommonUtils
import org.koin.java.KoinJavaComponent.inject
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class SdkTracker : Tracker, EventBuffer.Listener {
    /**
     * Koin resolves these lazily on first access, so each must be bound in the container before
     * the tracker first uses it.
     */
    private val context by inject<Context>(Context::class.java)
    private val config by inject<AirbridgeConfig>(AirbridgeConfig::class.java)
    private val session by inject<SessionManager>(SessionManager::class.java)
    private val lifecycle by inject<LifecycleHandler>(LifecycleHandler::class.java)
    private val eventStore by inject<EventStore>(EventStore::class.java)
    private val deviceInfo by inject<DeviceInfo>(DeviceInfo::class.java)

    private val trackerRunner = TaskRunner("tracker-runner")
    private val eventBuffer = EventBuffer()

    private val stopped = AtomicBoolean(false)
    private val trackingEnabled = AtomicBoolean(false)
    private val deeplinkInProgress = AtomicBoolean(false)
    /**
     * Starts paused; only an open, or a background stop with background transmit enabled, clears
     * it.
     */
    private val transmitPaused = AtomicBoolean(true)
    private val sessionActive = AtomicBoolean(false)

    /**
     * Reading config here resolves the lazy config injection when the tracker is constructed;
     * setTrackInSessionLifecycle can override the value later.
     */
    private var trackInSessionLifecycle = config.isTrackInSessionLifeCycleEventEnabled

    override fun startTracking() {
        // getAndSet makes a second call return early while tracking is still enabled.
        if (trackingEnabled.getAndSet(true)) return

        eventFlowOn()
        if (isSessionActive()) startSession()
        setupPushCallbacks()
    }

    /**
     * Unlike shutdown, this leaves the FlowSignal collector and the buffer observation registered;
     * signals are then dropped by the trackingEnabled check in the collector.
     */
    override fun stopTracking() {
        trackingEnabled.set(false)
        lifecycle.flush()
        FlowSignal.clear()
    }

    override fun startSession() {
        // getAndSet ensures the event store is started and subscribed once per active session;
        // each stored event becomes an UNDEFINED seed with an SDK trigger.
        if (sessionActive.getAndSet(true)) return
        eventStore.start()
        eventStore.subscribe { onTrackEvent(SeedType.UNDEFINED, TriggerType.SDK, it) }
    }

    override fun endSessionTracking() {
        // Returns early unless a session was active, so repeated calls stop the store only once.
        if (!sessionActive.getAndSet(false)) return
        eventStore.stop()
    }

    override fun isSessionActive() = sessionActive.get()

    override fun isTracking() = trackingEnabled.get()

    override fun resumeTracking() {
        eventFlowOn()
        if (isSessionActive()) startSession()
    }

    override fun onPlacementDeeplinkMove(deeplink: String) {
        // Deeplink moves reported while tracking is disabled are dropped rather than queued.
        if (!trackingEnabled.get()) return

        enqueueSeed(
            Seed(
                type = SeedType.INTERNAL_PLACEMENT_DEEPLINK_MOVE,
                timestamp = System.currentTimeMillis(),
                trigger = TriggerType.SDK,
                deeplinkUrl = deeplink,
            )
        )
    }

    override fun flushLifecycle() {
        lifecycle.flush()
    }

    override fun flushEvents() {
        session.flush()
    }

    /**
     * Tracking is disabled before the flush, and stopped and transmitPaused are set last, so
     * resumeIfStopped becomes a no-op after shutdown.
     */
    override fun shutdown() {
        if (isSessionActive()) endSessionTracking()
        cancelWatchingEvents()
        trackingEnabled.set(false)
        lifecycle.flush()

        stopped.set(true)
        deeplinkInProgress.set(false)
        transmitPaused.set(true)
    }

    override fun close() {
        shutdown()
    }

    override fun resumeIfStopped() {
        // Resumes only when the tracker was never shut down and sending is not paused.
        if (!stopped.get() && !transmitPaused.get()) {
            lifecycle.resume()
        }
    }

    override fun setTrackInSessionLifecycle(value: Boolean) {
        trackInSessionLifecycle = value
    }

    private fun eventFlowOn() {
        eventBuffer.observe(context, this)

        // Returning from the lambda skips a signal while tracking is off, and it leaves
        // transmitPaused untouched.
        FlowSignal.collect { signal, deeplinkAction, deeplinkData, deeplinkReferrer, timestamp ->
            if (!trackingEnabled.get()) return@collect

            when (signal) {
                FlowSignal.STARTED -> handleAppOpen(deeplinkAction, deeplinkData, deeplinkReferrer, timestamp)

                FlowSignal.STOPPED -> updateBackgroundTransmit(timestamp)

                FlowSignal.NEW_INTENT -> handleOrganicOpen(deeplinkAction, deeplinkData, deeplinkReferrer, timestamp)

                FlowSignal.SESSION_EXPIRED -> resetSessionState()
            }

            // Only an open resumes sending; the other handlers set the pause
            if (signal == FlowSignal.STARTED || signal == FlowSignal.NEW_INTENT) transmitPaused.set(false)
        }
    }

    private fun cancelWatchingEvents() {
        FlowSignal.stopCollecting()
        eventBuffer.unobserve(context)
    }

    /**
     * On a background stop, queued work is either kept flowing or flushed and paused, depending on
     * the config. In both cases, background expiry is checked with the stop timestamp.
     */
    private suspend fun updateBackgroundTransmit(timestamp: Long) {
        if (config.isTransmitEventOnBackgroundEnabled) {
            transmitPaused.set(false)
        } else {
            lifecycle.flush()
            transmitPaused.set(true)
        }

        session.checkBackgroundExpiry(timestamp)
    }

    private suspend fun trackLifecycleEvent(seedType: SeedType, timestamp: Long, deeplink: String?, referrer: String?) {
        var resolvedType = seedType
        var resolvedDeeplink = deeplink

        // An organic install may still carry a deferred deeplink
        if (seedType == SeedType.ORGANIC_INSTALL) {
            // The fetched value replaces the incoming deeplink even when it is null or empty; in
            // that case the type stays ORGANIC_INSTALL and the seed carries the fetched value.
            resolvedDeeplink = session.fetchDeferredDeeplink()
            if (!resolvedDeeplink.isNullOrEmpty()) {
                resolvedType = SeedType.DEEPLINK_INSTALL
                // The launch runs on the main dispatcher and is not awaited, so the seed may be
                // enqueued before the activity starts.
                launchDeeplinkOpen(resolvedDeeplink)
            }
        }

        enqueueSeed(
            Seed(
                type = resolvedType,
                sessionId = session.sessionId(),
                timestamp = timestamp,
                trigger = TriggerType.SDK,
                deeplinkUrl = resolvedDeeplink,
                referrer = referrer,
                isInternal = true,
            )
        )
    }

    private suspend fun handleAppOpen(action: String?, deeplink: String?, referrer: String?, timestamp: Long) {
        transmitPaused.set(false)

        // Expiry is read before markSessionActive, so it reflects the state from before this open.
        val expired = session.isSessionExpired(timestamp)
        var seedType =
            if (expired) SeedType.FOREGROUND_WITH_SESSION_EXPIRED
            else SeedType.FOREGROUND
        session.markSessionActive()

        // When CommonUtils.same accepts the action and deeplink, the session may replace the
        // foreground type with a deeplink-based one.
        if (CommonUtils.same(action, deeplink)) {
            seedType = session.resolveType(seedType, deeplink)
        }

        // Example: a plain FOREGROUND open with in-session tracking off only resumes the lifecycle
        // and sends no seed, while FOREGROUND_WITH_SESSION_EXPIRED is always sent.
        if (seedType == SeedType.FOREGROUND && !trackInSessionLifecycle) {
            lifecycle.resume()
        } else {
            sendSeed(seedType, timestamp, deeplink, referrer)
        }
    }

    /**
     * trackingEnabled is checked again on the runner because it can turn false between enqueueing
     * and running.
     */
    private fun enqueueSeed(seed: Seed) = trackerRunner.launch {
        if (trackingEnabled.get()) {
            lifecycle.dispatch(seed)
        }
    }

    private fun sendSeed(seedType: SeedType, timestamp: Long, deeplink: String?, referrer: String?) {
        enqueueSeed(
            Seed(
                type = seedType,
                timestamp = timestamp,
                trigger = TriggerType.SDK,
                deeplinkUrl = deeplink,
                referrer = referrer,
            )
        )
    }

    private suspend fun handleOrganicOpen(action: String?, deeplink: String?, referrer: String?, timestamp: Long) {
        transmitPaused.set(false)
        // While this flag is set, the push-token isAvailable check fails, which holds token
        // delivery until this launch is fully handled.
        deeplinkInProgress.set(true)
        session.refreshSession(0L)

        val expired = session.isSessionExpired(timestamp)
        // A first launch wins over expiry. Otherwise an expired session gives ORGANIC_OPEN and a
        // live one gives ORGANIC_REOPEN.
        var seedType = when {
            session.isFirstLaunch -> SeedType.ORGANIC_INSTALL
            expired -> SeedType.ORGANIC_OPEN
            else -> SeedType.ORGANIC_REOPEN
        }

        if (CommonUtils.same(action, deeplink)) {
            seedType = session.resolveType(seedType, deeplink)
        }

        when {
            // Install types take the path that looks up a deferred deeplink and builds an internal
            // seed carrying the session id.
            seedType == SeedType.ORGANIC_INSTALL || seedType == SeedType.DEEPLINK_INSTALL ->
                trackLifecycleEvent(seedType, timestamp, deeplink, referrer)

            seedType == SeedType.ORGANIC_REOPEN && !trackInSessionLifecycle ->
                lifecycle.resume()

            else ->
                sendSeed(seedType, timestamp, deeplink, referrer)
        }

        // The flag is cleared before the push callbacks are bound again, so a pending token can
        // pass isAvailable; the determine listener and completeLaunch come after.
        deeplinkInProgress.set(false)
        setupPushCallbacks()
        notifyDeferredDeeplinkDetermined()
        session.completeLaunch()
    }

    private fun launchDeeplinkOpen(deeplink: String) =
        GlobalScope.launch(Dispatchers.Main) {
            // The listener sees the deeplink with device parameters added, but the intent uses the
            // raw deeplink; with no listener set, the launch is allowed.
            val allowLaunch =
                config.onDeferredDeeplinkReceiveListener
                    ?.shouldLaunchReceivedDeferredDeeplink(Uri.parse(deviceInfo.withDeviceParams(deeplink)))
                    ?: true

            if (allowLaunch) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).apply {
                        // NEW_TASK is needed because the activity is started from a Context that
                        // may not be an Activity.
                        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    CommonUtils.prepareIntent(intent)
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    AirbridgeLog.warn("Deferred deeplink data has been received but could not find any available activity that" +
                            " handle `$deeplink` link")
                }
            }
        }

    /**
     * Runs on the main dispatcher after organic-open handling; nothing happens when no listener is
     * set.
     */
    private fun notifyDeferredDeeplinkDetermined() = GlobalScope.launch(Dispatchers.Main) {
        config.onDeferredDeeplinkDetermineListener?.onLaunchDeterminedDeferredDeeplink()
    }

    /**
     * On session expiry, queued work is flushed and sending stays paused until the next open.
     */
    private fun resetSessionState() {
        lifecycle.flush()
        transmitPaused.set(true)
    }

    private fun setupPushCallbacks() {
        session.bindPushToken(
            isAvailable = { trackingEnabled.get() && !deeplinkInProgress.get() },
            onReceive = { token ->
                enqueueSeed(
                    Seed(
                        type = SeedType.REGISTER_PUSH_TOKEN,
                        timestamp = System.currentTimeMillis(),
                        trigger = TriggerType.SDK,
                        pushToken = token,
                    )
                )
            }
        )
    }

    override fun onTrackEvent(eventType: SeedType, triggerType: TriggerType, event: Event?) {
        if (!trackingEnabled.get()) return

        enqueueSeed(
            Seed(
                type = eventType,
                timestamp = System.currentTimeMillis(),
                trigger = triggerType,
                event = event?.let { EventConverter.convert(it) },
            )
        )
    }

    override fun setUserIdentity(
        id: String,
        email: String,
        phone: String,
        alias: Map<String, String>,
        attrs: Map<String, Any>
    ) {
        session.updateIdentity(id, email, phone, alias, attrs)
    }

    override fun onPushToken(token: String) {
        // Once the token is stored, the callback binds the push callbacks again so the new token
        // can be enqueued.
        session.storePushToken(token) { setupPushCallbacks() }
    }
}
