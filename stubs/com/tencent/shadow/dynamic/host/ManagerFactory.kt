// Stand-in for Shadow's ManagerFactory: what the host builds a manager with.
package com.tencent.shadow.dynamic.host

import android.content.Context

interface ManagerFactory {
    fun buildManager(context: Context): PluginManagerImpl
}
