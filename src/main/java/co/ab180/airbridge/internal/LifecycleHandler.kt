/*
 * Sends seeds to the back end in order on one runner thread, and only that thread touches the
 * queue. The head leaves the queue only after a 2xx answer, so a failed post keeps it and all
 * later seeds for the next dispatch, resume or flush.
 */
package co.ab180.airbridge.internal

import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.event.Seed
import co.ab180.airbridge.internal.log.AirbridgeLog
import co.ab180.airbridge.internal.runner.TaskRunner
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject

internal class LifecycleHandler {
    private val config by inject<AirbridgeConfig>(AirbridgeConfig::class.java)
    private val session by inject<SessionManager>(SessionManager::class.java)
    private val runner = TaskRunner("lifecycle-runner")
    private val queue = ArrayDeque<Seed>()

    fun dispatch(seed: Seed) = runner.launch {
        queue.addLast(seed)
        send()
    }

    fun resume() = runner.launch { send() }

    /**
     * Blocks the calling thread until one send pass ends; seeds that still fail stay queued.
     */
    fun flush() = runBlocking { resume().join() }

    private fun send() {
        while (queue.isNotEmpty()) {
            try {
                post(queue.first())
            } catch (e: IOException) {
                AirbridgeLog.warn("Could not send a seed: $e")
                // Stops at the first failure so that no later seed is sent ahead of the failed
                // one.
                return
            }
            queue.removeFirst()
        }
    }

    /**
     * The session user is read at each attempt, so a retry carries the identity current at that
     * time.
     */
    private fun post(seed: Seed) = with(URL("${config.endpoint}/events").openConnection() as HttpURLConnection) {
        requestMethod = "POST"
        doOutput = true
        outputStream.use {
            it.write(
                JSONObject().put("type", seed.type.name).put("sessionId", seed.sessionId)
                    .put("timestamp", seed.timestamp).put("trigger", seed.trigger.name)
                    .put("deeplinkUrl", seed.deeplinkUrl).put("referrer", seed.referrer)
                    .put("isInternal", seed.isInternal).put("pushToken", seed.pushToken)
                    .put("event", seed.event).put("user", session.user).toString().toByteArray()
            )
        }
        if (responseCode !in 200..299) throw IOException("HTTP $responseCode")
    }
}
