/*
 * Tags URLs with a per-install device UUID, read from the "device" preferences on first use and
 * created and saved there when absent.
 */
package co.ab180.airbridge.internal.device

import android.content.Context
import android.net.Uri
import java.util.UUID
import org.koin.java.KoinJavaComponent.inject

internal class DeviceInfo {
    private val context by inject<Context>(Context::class.java)
    private val uuid by lazy {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("uuid", it).apply() }
    }

    fun withDeviceParams(url: String) =
        Uri.parse(url).buildUpon().appendQueryParameter("device_uuid", uuid).build().toString()
}
