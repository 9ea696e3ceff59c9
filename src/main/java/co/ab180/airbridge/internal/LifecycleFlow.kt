/*
 * Turns activity callbacks into app-level signals: STARTED or NEW_INTENT when the first activity
 * starts, and STOPPED when the last one stops. FlowSignal's companion queues each signal and hands
 * the signals, on one runner thread, to the registered Collector. With no collector set they wait,
 * so signals emitted before collect survive unless clear runs.
 */
package co.ab180.airbridge.internal

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import co.ab180.airbridge.internal.runner.TaskRunner
import java.util.concurrent.ConcurrentLinkedQueue

internal class LifecycleFlow : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0
    /**
     * Set by a creation without saved state and consumed by the next start, so a newly built
     * activity reports NEW_INTENT and a restart reports STARTED.
     */
    private var createdFresh = false
    private var reportedIntent: Intent? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) createdFresh = true
    }

    override fun onActivityStarted(activity: Activity) {
        val fresh = createdFresh
        createdFresh = false
        // With one activity already visible, the count goes from 1 to 2 here and nothing is
        // emitted.
        if (startedCount++ > 0) return
        // Seeing the same Intent object again, as on a restart, gives null action, data and
        // referrer, so a deeplink is reported once; a copied Intent is a new object.
        val intent = activity.intent.takeIf { it !== reportedIntent }
        reportedIntent = activity.intent
        FlowSignal.emit(
            if (fresh) FlowSignal.NEW_INTENT else FlowSignal.STARTED,
            intent?.action, intent?.dataString, intent?.let { activity.referrer?.toString() }, System.currentTimeMillis(),
        )
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedCount == 0) FlowSignal.emit(FlowSignal.STOPPED, null, null, null, System.currentTimeMillis())
    }

    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    enum class FlowSignal {
        STARTED, STOPPED, NEW_INTENT, SESSION_EXPIRED;

        companion object {
            private val runner = TaskRunner("flow-runner")
            private val pending = ConcurrentLinkedQueue<suspend (Collector) -> Unit>()
            @Volatile
            private var collector: Collector? = null

            fun emit(signal: FlowSignal, action: String?, data: String?, referrer: String?, timestamp: Long) {
                pending.add { it(signal, action, data, referrer, timestamp) }
                drain()
            }

            fun collect(block: Collector) {
                collector = block
                drain()
            }

            fun clear() = pending.clear()

            fun stopCollecting() {
                collector = null
            }

            private fun drain() = runner.launch {
                while (true) {
                    val block = collector ?: break
                    (pending.poll() ?: break)(block)
                }
            }
        }
    }
}

internal typealias Collector = suspend (LifecycleFlow.FlowSignal, String?, String?, String?, Long) -> Unit
