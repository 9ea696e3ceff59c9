/*
 * Holds events until a subscriber is set and the store is started, then passes them on in order,
 * under the lock, on the caller's thread. stop only clears the flag, so later adds wait for the
 * next start.
 */
package co.ab180.airbridge.internal.store

import co.ab180.airbridge.event.Event

internal class EventStore {
    private val events = ArrayDeque<Event>()
    private var subscriber: ((Event) -> Unit)? = null
    private var started = false

    @Synchronized
    fun add(event: Event) = deliver { events.addLast(event) }

    @Synchronized
    fun subscribe(block: (Event) -> Unit) = deliver { subscriber = block }

    @Synchronized
    fun start() = deliver { started = true }

    @Synchronized
    fun stop() { started = false }

    private fun deliver(change: () -> Unit) {
        change()
        val block = subscriber ?: return
        while (started && events.isNotEmpty()) block(events.removeFirst())
    }
}
