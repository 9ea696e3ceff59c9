/*
 * Boots the SDK: it starts the global Koin context with the config and shared singletons, hooks
 * lifecycle callbacks onto the app, and returns a tracker that has already been told to start
 * tracking.
 */
package co.ab180.airbridge

import android.app.Application
import android.content.Context
import co.ab180.airbridge.internal.LifecycleFlow
import co.ab180.airbridge.internal.LifecycleHandler
import co.ab180.airbridge.internal.SdkTracker
import co.ab180.airbridge.internal.SessionManager
import co.ab180.airbridge.internal.Tracker
import co.ab180.airbridge.internal.device.DeviceInfo
import co.ab180.airbridge.internal.store.EventStore
import org.koin.core.context.startKoin
import org.koin.dsl.module

object Sdk {
    fun start(app: Application, config: AirbridgeConfig): Tracker {
        // This must come first, because the internal classes inject lazily from this global
        // context; calling start again without stopKoin makes startKoin throw.
        startKoin {
            modules(module {
                single<Context> { app }
                single { config }
                single { SessionManager() }
                single { LifecycleHandler() }
                single { EventStore() }
                single { DeviceInfo() }
            })
        }
        app.registerActivityLifecycleCallbacks(LifecycleFlow())
        return SdkTracker().apply { startTracking() }
    }
}
