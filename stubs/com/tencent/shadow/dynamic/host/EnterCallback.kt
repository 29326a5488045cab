// Stand-in for Shadow's EnterCallback, which the host hands to enter(): only what the manager calls.
package com.tencent.shadow.dynamic.host

fun interface EnterCallback {
    fun onEnterComplete()
}
