/*
 * Unpacks plugin zips into folders under filesDir named by getName and a hash, records each folder
 * under the UUID from its config.json in shared preferences of the same name, and reads
 * config.json back into a part-key-to-apk map. loadPlugin binds the plugin process service when no
 * controller is held, blocks on connectionLock until onPluginServiceConnected stores one and
 * notifies, then loads the part through that controller's loader, which callApplicationOnCreate
 * needs first.
 */
package com.dalsania.thememanager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.tencent.shadow.dynamic.host.PluginManagerImpl
import com.tencent.shadow.dynamic.host.PluginProcessService.PpsController
import com.tencent.shadow.dynamic.loader.PluginLoader

import org.json.JSONObject

import java.io.File
import java.util.zip.ZipFile

/**
 * Installs plugin zips under the manager's own folder, records them by UUID and loads their parts
 * through the plugin process service named by getPluginProcessServiceName.
 */
abstract class FastPluginManager(private val hostContext: Context) : PluginManagerImpl {
    /**
     * Written under connectionLock on connect and set back to null on disconnect; null makes the
     * next loadPlugin bind again.
     */
    var mPpsController: PpsController? = null
    /**
     * Set by loadPlugin; callApplicationOnCreate before any loadPlugin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mPluginLoader: PluginLoader
    private val connectionLock = Object()
    /**
     * Lazy, so getName is first called on use, not while this base class is being constructed.
     */
    private val installed by lazy { hostContext.getSharedPreferences(getName(), Context.MODE_PRIVATE) }

    // The system answers on the main thread and hands its callbacks on to the two open methods.
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = onPluginServiceConnected(name, service)

        override fun onServiceDisconnected(name: ComponentName?) = onPluginServiceDisconnected(name)
    }

    abstract fun getName(): String

    abstract fun getPluginProcessServiceName(partKey: String?): String

    open fun onPluginServiceConnected(name: ComponentName?, service: IBinder?) {
        synchronized(connectionLock) {
            // The cast throws when the bound service hands back any other binder, and then nothing
            // is stored or notified.
            mPpsController = service as PpsController
            connectionLock.notifyAll()
        }
    }

    open fun onPluginServiceDisconnected(name: ComponentName?) {
        mPpsController = null
    }

    /**
     * Unpacks the zip into a folder named by the hash and records the UUID its config.json gives.
     */
    fun installPlugin(zip: String, hash: String, odex: Boolean): InstalledPlugin {
        val dir = File(hostContext.filesDir, getName() + "/" + hash)
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                if (entry.isDirectory) continue
                val file = File(dir, entry.name)
                file.parentFile!!.mkdirs()
                file.outputStream().use { zipFile.getInputStream(entry).copyTo(it) }
            }
        }
        val plugin = readInstalledPlugin(dir)
        // commit writes synchronously; a later install with the same UUID replaces the recorded
        // path.
        installed.edit().putString(plugin.UUID, dir.path).commit()
        return plugin
    }

    /**
     * Has no plugins when nothing is recorded for the UUID.
     */
    fun getInstalledPlugin(uuid: String?): InstalledPlugin {
        // A null or unknown UUID gives an empty map rather than reading any folder.
        val dir = installed.getString(uuid, null) ?: return InstalledPlugin(uuid, emptyMap())
        return readInstalledPlugin(File(dir))
    }

    fun deleteInstalledPlugin(uuid: String?) {
        installed.getString(uuid, null)?.let { File(it).deleteRecursively() }
        installed.edit().remove(uuid).commit()
    }

    private fun readInstalledPlugin(dir: File): InstalledPlugin {
        val config = JSONObject(File(dir, "config.json").readText())
        val parts = config.getJSONArray("plugins")
        // For {"UUID":"theme-1","plugins":[{"partKey":"theme","apkName":"theme.apk"}]} this gives
        // {"theme" to dir/theme.apk}; a repeated partKey keeps its last entry, and a missing key
        // throws JSONException.
        val plugins = (0 until parts.length()).map { parts.getJSONObject(it) }
            .associate { it.getString("partKey") to File(dir, it.getString("apkName")) }
        return InstalledPlugin(config.getString("UUID"), plugins)
    }

    /**
     * Binds the plugin process service when not connected and waits up to 10 s for it.
     */
    fun loadPlugin(uuid: String?, partKey: String?) {
        val controller = synchronized(connectionLock) {
            if (mPpsController == null) {
                val intent = Intent().setClassName(hostContext.packageName, getPluginProcessServiceName(partKey))
                hostContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                // wait releases the lock so the connect callback can store the controller, so call
                // this off the main thread, where that callback arrives; a callback run directly
                // inside bindService has already set it, and there is no wait.
                if (mPpsController == null) connectionLock.wait(10_000)
            }
            // Reached with null after the 10 s timeout or a wakeup that brought no controller.
            mPpsController ?: throw IllegalStateException("plugin process service not connected")
        }
        mPluginLoader = controller.pluginLoader
        mPluginLoader.loadPlugin(partKey)
    }

    fun callApplicationOnCreate(partKey: String?) {
        mPluginLoader.callApplicationOnCreate(partKey)
    }

    fun stopPluginProcessService() {
        // Does nothing when not connected; mPpsController is cleared only by the disconnect
        // callback.
        mPpsController?.exit()
    }
}

data class InstalledPlugin(val UUID: String?, val plugins: Map<String, File>)
