/*
 * Carries tracked events through an app-private broadcast: post packs the seed type, trigger and
 * event into an Intent, and the receiver set up by observe unpacks them for a single Listener.
 */
package co.ab180.airbridge.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import co.ab180.airbridge.event.Event
import co.ab180.airbridge.internal.model.type.SeedType
import co.ab180.airbridge.internal.model.type.TriggerType

internal class EventBuffer {
    private var receiver: BroadcastReceiver? = null

    fun observe(context: Context, listener: Listener) {
        // Unregistering first keeps exactly one receiver, so repeated observe calls never deliver
        // a broadcast twice.
        unobserve(context)
        receiver = object : BroadcastReceiver() {
            // Runs on the main thread; a missing type or trigger extra makes its non-null cast
            // throw, while a missing event arrives as null.
            override fun onReceive(context: Context, intent: Intent) = listener.onTrackEvent(
                intent.getSerializableExtra("event_type") as SeedType,
                intent.getSerializableExtra("trigger_type") as TriggerType,
                intent.getSerializableExtra("event") as Event?,
            )
        }
        context.registerReceiver(receiver, IntentFilter(ACTION_TRACK), Context.RECEIVER_NOT_EXPORTED)
    }

    fun unobserve(context: Context) {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    interface Listener {
        fun onTrackEvent(eventType: SeedType, triggerType: TriggerType, event: Event?)
    }

    companion object {
        private const val ACTION_TRACK = "co.ab180.airbridge.action.TRACK"

        fun post(context: Context, eventType: SeedType, triggerType: TriggerType, event: Event?) =
            context.sendBroadcast(
                Intent(ACTION_TRACK).setPackage(context.packageName).putExtra("event_type", eventType)
                    .putExtra("trigger_type", triggerType).putExtra("event", event)
            )
    }
}
