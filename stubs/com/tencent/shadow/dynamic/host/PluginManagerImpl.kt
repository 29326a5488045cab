// Stand-in for Shadow's PluginManagerImpl: the manager type whose enter() the host calls.
package com.tencent.shadow.dynamic.host

import android.content.Context
import android.os.Bundle

interface PluginManagerImpl {
    fun enter(context: Context, fromId: Long, bundle: Bundle, callback: EnterCallback?)
}
