/*
 * One record that LifecycleHandler posts as JSON to the events endpoint; fields left null are
 * omitted, since org.json removes a key put with null.
 */
package co.ab180.airbridge.event

import co.ab180.airbridge.internal.model.type.SeedType
import co.ab180.airbridge.internal.model.type.TriggerType
import org.json.JSONObject

data class Seed(
    val type: SeedType,
    val sessionId: String? = null,
    val timestamp: Long,
    val trigger: TriggerType,
    val deeplinkUrl: String? = null,
    val referrer: String? = null,
    val isInternal: Boolean = false,
    val pushToken: String? = null,
    val event: JSONObject? = null,
)
