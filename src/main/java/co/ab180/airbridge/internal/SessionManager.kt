/*
 * Keeps session state persisted in the "session" preferences (first-launch flag, session id and
 * last-active time), plus the current user and a pending push token. The activity counter links
 * markSessionActive and refreshSession to checkBackgroundExpiry, which emits SESSION_EXPIRED into
 * LifecycleFlow only if neither runs during a full timeout. Koin must be started before
 * construction, as init already reads the preferences.
 */
package co.ab180.airbridge.internal

import android.content.Context
import co.ab180.airbridge.AirbridgeConfig
import co.ab180.airbridge.internal.LifecycleFlow.FlowSignal
import co.ab180.airbridge.internal.log.AirbridgeLog
import co.ab180.airbridge.internal.model.type.SeedType
import java.io.IOException
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.java.KoinJavaComponent.inject

internal class SessionManager {
    private val context by inject<Context>(Context::class.java)
    private val config by inject<AirbridgeConfig>(AirbridgeConfig::class.java)
    private val prefs by lazy { context.getSharedPreferences("session", Context.MODE_PRIVATE) }

    var isFirstLaunch = true
        private set
    private var sessionId: String? = null
    private var lastActiveAt = 0L
    private var readAt = 0L
    // Counts what cancels a pending expiry.
    private val activity = AtomicInteger()
    private val pushToken = AtomicReference<String?>()
    var user: JSONObject? = null
        private set

    init {
        // maxAge 0 never skips, so the stored values are loaded at construction.
        refreshSession(0L)
    }

    private fun edit() = prefs.edit()
        .putBoolean("first_launch", isFirstLaunch)
        .putString("session_id", sessionId)
        .putLong("last_active_at", lastActiveAt)

    fun completeLaunch() {
        isFirstLaunch = false
        edit().apply()
    }

    fun sessionId() = sessionId ?: UUID.randomUUID().toString().also {
        sessionId = it
        edit().apply()
    }

    /**
     * The comparison is strict: with a 1000 ms timeout and lastActiveAt 10000, timestamp 11000 is
     * still active and 11001 is expired; lastActiveAt 0 makes any real time expired.
     */
    fun isSessionExpired(timestamp: Long) = timestamp - lastActiveAt > config.sessionTimeoutMillis

    fun markSessionActive() {
        val now = System.currentTimeMillis()
        // The id rotates before lastActiveAt moves; updating the time first would make this check
        // always false.
        if (isSessionExpired(now)) sessionId = UUID.randomUUID().toString()
        lastActiveAt = now
        activity.incrementAndGet()
        edit().apply()
    }

    fun refreshSession(maxAge: Long) {
        activity.incrementAndGet()
        // The counter bumps even when the read is skipped, so every refresh cancels a pending
        // expiry; for example, maxAge 1000 with the last read 500 ms ago keeps the in-memory
        // values.
        if (System.currentTimeMillis() - readAt < maxAge) return
        isFirstLaunch = prefs.getBoolean("first_launch", true)
        sessionId = prefs.getString("session_id", null)
        lastActiveAt = prefs.getLong("last_active_at", 0L)
        readAt = System.currentTimeMillis()
    }

    fun flush() = edit().commit()

    fun checkBackgroundExpiry(timestamp: Long) {
        lastActiveAt = timestamp
        flush()
        val seen = activity.get()
        GlobalScope.launch {
            delay(config.sessionTimeoutMillis)
            // The GlobalScope job is never cancelled; it only checks whether the counter moved
            // since the snapshot.
            if (activity.get() == seen) FlowSignal.emit(FlowSignal.SESSION_EXPIRED, null, null, null, System.currentTimeMillis())
        }
    }

    /**
     * With a deeplink, ORGANIC_INSTALL becomes DEEPLINK_INSTALL and every other type becomes
     * DEEPLINK_OPEN; without one the type is kept.
     */
    fun resolveType(type: SeedType, deeplink: String?) = when {
        deeplink == null -> type
        type == SeedType.ORGANIC_INSTALL -> SeedType.DEEPLINK_INSTALL
        else -> SeedType.DEEPLINK_OPEN
    }

    suspend fun fetchDeferredDeeplink(): String? = try {
        URL("${config.endpoint}/deferred-deeplink").readText().ifEmpty { null }
    } catch (e: IOException) {
        AirbridgeLog.warn("Could not fetch the deferred deeplink: $e")
        null
    }

    fun storePushToken(token: String, then: () -> Unit) {
        pushToken.set(token)
        then()
    }

    fun bindPushToken(isAvailable: () -> Boolean, onReceive: (String) -> Unit) {
        // The token is handed out at most once; while isAvailable is false it stays stored, and a
        // newer storePushToken replaces it.
        if (isAvailable()) pushToken.getAndSet(null)?.let(onReceive)
    }

    fun updateIdentity(id: String, email: String, phone: String, alias: Map<String, String>, attrs: Map<String, Any>) {
        user = JSONObject().put("id", id).put("email", email).put("phone", phone)
            .put("alias", JSONObject(alias)).put("attributes", JSONObject(attrs))
    }
}
