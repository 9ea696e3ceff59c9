/*
 * Maps an Event to JSON; a null action, label or value is left out, as org.json drops keys put
 * with null.
 */
package co.ab180.airbridge.internal.model

import co.ab180.airbridge.event.Event
import org.json.JSONObject

internal object EventConverter {
    fun convert(event: Event) = JSONObject()
        .put("category", event.category)
        .put("action", event.action)
        .put("label", event.label)
        .put("value", event.value)
}
