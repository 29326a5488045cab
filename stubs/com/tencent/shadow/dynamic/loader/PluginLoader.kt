// Stand-in for Shadow's PluginLoader as the plug-in process service hands it out: it records the
// parts it loads and starts plug-in activities through a container activity.
package com.tencent.shadow.dynamic.loader

import android.content.Context
import android.content.Intent

class PluginLoader(private val context: Context) {
    private val loadedParts = mutableSetOf<String?>()

    fun loadPlugin(partKey: String?) {
        loadedParts.add(partKey)
    }

    /**
     * Only checks the part was recorded; Shadow's loader also runs the part's Application
     * onCreate.
     */
    fun callApplicationOnCreate(partKey: String?) {
        check(partKey in loadedParts) { "part $partKey is not loaded" }
    }

    fun convertActivityIntent(intent: Intent): Intent =
        Intent(intent).setClassName(context.packageName, CONTAINER_ACTIVITY)
            .putExtra(PLUGIN_CLASS_NAME, intent.component?.className)

    fun startActivityInPluginProcess(intent: Intent) = context.startActivity(intent)

    fun startPluginService(intent: Intent) = context.startService(intent)

    companion object {
        const val CONTAINER_ACTIVITY = "com.tencent.shadow.dynamic.host.PluginContainerActivity"
        const val PLUGIN_CLASS_NAME = "plugin_class_name"
    }
}
