/*
 * Runs the SDK against a local BackEnd under Robolectric and checks the JSON seeds it posts. Each
 * test starts the SDK itself, and tearDown stops Koin and the server so the next test can start
 * afresh.
 */
package co.ab180.airbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.*
import co.ab180.airbridge.internal.model.type.*
import co.ab180.airbridge.internal.store.EventStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkTest {
    private val app = RuntimeEnvironment.getApplication()
    private var backEnd = BackEnd()
    private lateinit var tracker: Tracker

    private fun start(config: AirbridgeConfig = AirbridgeConfig(backEnd.url, 1000, true)) {
        tracker = Sdk.start(app, config)
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) = buildActivity(Activity::class.java, intent).setup()

    /**
     * Checks every 20 ms, idling the main looper first; 5000 ms gives 250 tries, then null.
     */
    private fun next(millis: Long = 5000): JSONObject? {
        repeat((millis / 20).toInt()) {
            shadowOf(Looper.getMainLooper()).idle()
            backEnd.seeds.poll()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun expect(type: String, vararg fields: Pair<String, Any>) = next()!!.apply {
        assertEquals(type, get("type"))
        fields.forEach { assertEquals(it.second, get(it.first)) }
    }

    private fun moved() = expect("INTERNAL_PLACEMENT_DEEPLINK_MOVE")

    /**
     * Leaves one placement move unsent while the server is down, then reopens a server on the same
     * port so the endpoint stays valid; the move arrives only when something resends it.
     */
    private fun failToSend() {
        backEnd.close()
        tracker.onPlacementDeeplinkMove("demo://queued")
        Thread.sleep(500)
        backEnd = BackEnd(backEnd.url.substringAfterLast(':').toInt())
    }

    @After
    fun tearDown() {
        stopKoin()
        backEnd.close()
    }

    @Test
    fun launchesAreClassified() {
        start()
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("demo://item")).putExtra(Intent.EXTRA_REFERRER_NAME, "demo://ref")
        var activity = launch(view)
        expect("DEEPLINK_INSTALL", "deeplinkUrl" to "demo://item", "referrer" to "demo://ref")
        fun relaunch(intent: Intent = Intent(Intent.ACTION_MAIN), idle: Long = 0) {
            activity.pause().stop()
            Thread.sleep(idle)
            activity = launch(intent)
        }
        // A copy of the Intent is a new object, so LifecycleFlow reports its deeplink again.
        relaunch(Intent(view))
        expect("DEEPLINK_OPEN", "deeplinkUrl" to "demo://item")
        relaunch()
        expect("ORGANIC_REOPEN")
        // Staying stopped for 1300 ms exceeds the 1000 ms timeout, and the test then expects
        // ORGANIC_OPEN instead of ORGANIC_REOPEN.
        relaunch(idle = 1300)
        expect("ORGANIC_OPEN")
        tracker.setTrackInSessionLifecycle(false)
        relaunch()
        // With in-session lifecycle tracking off, a relaunch within the timeout sends nothing.
        assertNull(next(500))
    }

    @Test
    fun foregroundReturnsAndTheBackgroundExpiry() {
        start(AirbridgeConfig(backEnd.url, 1500, true, true))
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("demo://item")))
        expect("DEEPLINK_INSTALL")
        // restart skips creation and reuses the reported Intent, so LifecycleFlow emits STARTED
        // with no deeplink.
        activity.pause().stop().restart()
        expect("FOREGROUND")
        failToSend()
        activity.pause().stop()
        // Stopping alone does not resend the stuck move, but resumeIfStopped after the stop does.
        assertNull(next(300))
        tracker.resumeIfStopped()
        assertNotNull(next(300))
        failToSend()
        moved()
        failToSend()
        tracker.resumeIfStopped()
        assertNull(next(300))
        // On return the test expects the stuck move first, then a foreground seed for the expired
        // 1500 ms session.
        activity.restart()
        moved()
        expect("FOREGROUND_WITH_SESSION_EXPIRED")
    }

    @Test
    fun firstLaunchOpensTheDeferredDeeplinkAndFailedSendsAreFlushed() {
        // BackEnd answers the first deferred-deeplink request with this link and later requests
        // with an empty body.
        backEnd.click = "demo://promo"
        var received: Uri? = null
        var determined = false
        start(AirbridgeConfig(
            backEnd.url,
            onDeferredDeeplinkReceiveListener = { received = it; true },
            onDeferredDeeplinkDetermineListener = { determined = true },
        ))
        val activity = launch()
        // The deferred link turns the first launch into a deeplink install that already carries a
        // session id.
        assertTrue(expect("DEEPLINK_INSTALL", "deeplinkUrl" to "demo://promo").has("sessionId"))
        assertNull(next(300))
        assertNotNull(received!!.getQueryParameter("device_uuid"))
        assertTrue(determined)
        val opened = shadowOf(app).nextStartedActivity
        // With the listener returning true, the link is then started as an activity in the
        // BROWSABLE category.
        assertTrue(opened.dataString == "demo://promo" && opened.hasCategory(Intent.CATEGORY_BROWSABLE))
        failToSend()
        // flushLifecycle, and below it going to the background, each resend the stuck move.
        tracker.flushLifecycle()
        moved()
        failToSend()
        activity.pause().stop()
        moved()
    }

    @Test
    fun postedEventsAreSentAndStoredOnesOnlyWhileTheSessionIsActive() {
        start()
        EventBuffer.post(app, SeedType.UNDEFINED, TriggerType.USER, Event("shop"))
        assertEquals("shop", expect("UNDEFINED", "trigger" to "USER").getJSONObject("event")["category"])
        tracker.startSession()
        tracker.endSessionTracking()
        // While session tracking is ended, a stored event is held, then sent once a session starts
        // again.
        get<EventStore>(EventStore::class.java).add(Event("kept"))
        assertNull(next(300))
        tracker.startSession()
        expect("UNDEFINED")
    }

    @Test
    fun pushTokensAndPlacementMovesAreSentWithTheUserOnlyWhileTracking() {
        start()
        tracker.stopTracking()
        tracker.onPushToken("token")
        tracker.onPlacementDeeplinkMove("demo://dropped")
        assertNull(next(300))
        tracker.startTracking()
        expect("REGISTER_PUSH_TOKEN", "pushToken" to "token")
        tracker.setUserIdentity("user-1", "", "", mapOf(), mapOf())
        tracker.onPlacementDeeplinkMove("demo://sent")
        val seed = expect("INTERNAL_PLACEMENT_DEEPLINK_MOVE", "deeplinkUrl" to "demo://sent")
        assertEquals("user-1", seed.getJSONObject("user")["id"])
        tracker.startSession()
        tracker.shutdown()
        assertFalse(tracker.isSessionActive() || tracker.isTracking())
    }
}
