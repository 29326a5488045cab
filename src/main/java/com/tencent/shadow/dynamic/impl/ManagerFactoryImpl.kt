/*
 * Builds a new ThemePluginManager on every buildManager call, with the context the host passes; no
 * instance is kept.
 */
package com.tencent.shadow.dynamic.impl

import android.content.Context

import com.dalsania.thememanager.ThemePluginManager
import com.tencent.shadow.dynamic.host.ManagerFactory
import com.tencent.shadow.dynamic.host.PluginManagerImpl

/**
 * The fixed class that the host loads from the manager apk.
 */
class ManagerFactoryImpl : ManagerFactory {
    override fun buildManager(context: Context): PluginManagerImpl {
        return ThemePluginManager(context)
    }
}
