/*
 * Gives each runner one named daemon thread, so its blocks never run in parallel, and a
 * SupervisorJob, so one failing block does not cancel later launches.
 */
package co.ab180.airbridge.internal.runner

import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

internal class TaskRunner(name: String) {
    private val scope = CoroutineScope(
        SupervisorJob() + Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()
    )

    fun launch(block: suspend CoroutineScope.() -> Unit) = scope.launch(block = block)
}
