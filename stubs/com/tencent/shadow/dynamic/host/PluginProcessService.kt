// Plain stand-in for the host app's plug-in process service, whose process runs Shadow's loader.
// It runs in the caller's process: its loader starts activities and services with its own context.
package com.tencent.shadow.dynamic.host

import android.app.Service
import android.content.Intent
import android.os.Binder
import com.tencent.shadow.dynamic.loader.PluginLoader

class PluginProcessService : Service() {
    private val controller = PpsController()

    override fun onBind(intent: Intent?) = controller

    inner class PpsController : Binder() {
        val pluginLoader = PluginLoader(this@PluginProcessService)

        fun exit() = stopSelf()
    }
}
