/*
 * A user event, Serializable so EventBuffer can carry it as an Intent extra.
 */
package co.ab180.airbridge.event

import java.io.Serializable

data class Event(
    val category: String,
    val action: String? = null,
    val label: String? = null,
    val value: Double? = null,
) : Serializable
