/*
 * Runs one session against a local BackEnd and prints each seed received. Optional click and
 * deeplink system properties set a deferred link and the launch Intent; an event broadcast, a push
 * token, a user identity and a move to background follow.
 */
package co.ab180.airbridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.EventBuffer
import co.ab180.airbridge.internal.model.type.*
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val backEnd = BackEnd(click = System.getProperty("click"))
        val app = RuntimeEnvironment.getApplication()
        val tracker = Sdk.start(app, AirbridgeConfig(backEnd.url))
        val intent = System.getProperty("deeplink")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup()
        EventBuffer.post(app, SeedType.UNDEFINED, TriggerType.USER, Event("example", "run"))
        tracker.onPushToken("example-push-token")
        tracker.setUserIdentity("example-user", "", "", mapOf(), mapOf())
        activity.pause().stop()
        // Idling the main looper delivers pending broadcasts; the loop ends once 2 seconds pass
        // without a new seed.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            println(backEnd.seeds.poll(2, TimeUnit.SECONDS) ?: break)
        }
    }
}
