/*
 * Manages a theme plugin on top of FastPluginManager. enter dispatches on fromId to stop the theme
 * service process, delete an installed plugin, or install, load and start a plugin activity or
 * service. Long-running work goes to one single-thread executor, so tasks run in the order they
 * are submitted. The lock and prevUUID decide whether the running theme process must be killed
 * before a theme starts. The process is found by scanning running services for themeServiceName,
 * the same name that getPluginProcessServiceName returns.
 */
package com.dalsania.thememanager

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.util.Log

import com.tencent.shadow.dynamic.host.EnterCallback

import java.io.File
import java.io.FileInputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.util.concurrent.Executors

class ThemePluginManager(val context: Context) : FastPluginManager(context) {
    /**
     * Background tasks from enter run here one at a time, so a kill-and-wait from one call
     * finishes before the next install or start begins.
     */
    val singleThreadPool = Executors.newSingleThreadExecutor()
    /**
     * Compared against running services' class names to find the plugin process, and returned as
     * the process service name for every partKey.
     */
    val themeServiceName = "com.sfcar.launcher.themes.shadow.service.BDUIThemeService"
    /**
     * Time of the last 1001 request, used to drop a repeat that arrives within 1000 ms.
     */
    private var prevEnterStartTime = 0L
    /**
     * UUID of the theme whose activity last started successfully; null after an exit or while a
     * start is in progress.
     */
    private var prevUUID: String? = null
    private val lock = Object()

    /**
     * The hex string is padded with leading zeros to 32 digits.
     */
    fun md5File(file: String): String {
        val fis = FileInputStream(file)
        fis.use {
            val md = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(1024)
            // read returns -1 at end of file, and only the i bytes actually read are fed to the
            // digest.
            var i = fis.read(buffer, 0, 1024)
            while (i != -1) {
                md.update(buffer, 0, i)
                i = fis.read(buffer, 0, 1024)
            }
            // Signum 1 makes the digest unsigned, but toString(16) drops leading zero digits. For
            // example, a digest whose first byte is 0x0a yields 31 characters before padding.
            return BigInteger(1, md.digest()).toString(16).padStart(32, '0')
        }
    }

    override fun getName(): String {
        return "bd-themes"
    }

    /**
     * -1 stops the theme process, -2 deletes the plugin named by theme_uuid, 1001 starts an
     * activity and 1002 starts a service. Other values above 1000 only check the zip and log.
     * Values from 0 to 1000 and below -2 do nothing.
     */
    override fun enter(context: Context, fromId: Long, bundle: Bundle, callback: EnterCallback?) {
        val partKey = bundle.getString("theme_part_key")
        when (fromId) {
            -1L -> {
                // Clearing prevUUID under the lock makes the next 1001 start kill and restart the
                // process. The sleep keeps later queued tasks waiting, and the callback is not
                // invoked for -1.
                singleThreadPool.execute {
                    synchronized(lock) {
                        try {
                            prevUUID = null
                            killThemeServiceProcess()
                            Thread.sleep(1000)
                        } catch (e: Exception) {
                            Log.e("BDThemeManager", "exit pps", e)
                        }
                    }
                }
            }
            -2L ->{
                // 清理缓存
                val themeUUID = bundle.getString("theme_uuid")
                // Runs on the caller's thread, unlike the other actions, so the callback fires
                // before enter returns.
                deleteInstalledPlugin(themeUUID)
                callback?.onEnterComplete()
            }
            else -> {
                if (fromId > 1000) {
                    val zipPath = bundle.getString("theme_path")
                    val themeUUID = bundle.getString("theme_uuid")
                    val recreate = bundle.getBoolean("theme_recreate", false)
                    // A null or nonexistent zip path returns without queuing work or invoking the
                    // callback.
                    if (zipPath == null || !File(zipPath).exists()) {
                        Log.e("BDThemeManager", "zip file not exists " + zipPath)
                        return
                    }

                    Log.i("AAAA", "enter: " + " 0000000 processId:  " + getThemeProcessId())

                    if (fromId == 1001L) {
                        // For example, with calls at 0 ms and 800 ms only the first is kept. The
                        // timestamp is refreshed on each dropped call, so a third call at 1700 ms
                        // is also dropped.
                        if (System.currentTimeMillis() - prevEnterStartTime <= 1000) {
                            prevEnterStartTime = System.currentTimeMillis()
                            return
                        }
                        prevEnterStartTime = System.currentTimeMillis()
                        singleThreadPool.execute {
                            synchronized(lock) {
                                // Kotlin's equals on a nullable receiver is null-safe, so a null
                                // prevUUID against a non-null themeUUID triggers a kill. The same
                                // theme keeps its process unless recreate is set.
                                if (!prevUUID.equals(themeUUID) || recreate) {
                                    killThemeServiceProcess()
                                    Thread.sleep(1000)
                                }
                            }

                            Log.e("BDThemeManager", "start activity " + zipPath + " " + themeUUID + "  " + mPpsController)
                            val activityName = bundle.getString("activity_classname")!!
                            // Up to 10 attempts, 500 ms apart. prevUUID is set only when an
                            // attempt succeeds; the callback runs even if every attempt fails.
                            prevUUID = null
                            for (i in 0..9) {
                                try {
                                    // An empty plugins list means nothing is installed for this
                                    // UUID, so the zip is installed with its MD5 hash passed
                                    // along.
                                    var installedPlugin = getInstalledPlugin(themeUUID)
                                    if (installedPlugin.plugins.isEmpty()) {
                                        installedPlugin = installPlugin(zipPath, md5File(zipPath), false)
                                        Log.d("BDThemeManager", "installPlugin " + installedPlugin)
                                    } else {
                                        Log.d("BDThemeManager", "installPlugin " + installedPlugin)
                                    }
                                    // Loading and the plugin application's onCreate happen before
                                    // the intent is converted and started in the plugin process.
                                    loadPlugin(installedPlugin.UUID, partKey)
                                    callApplicationOnCreate(partKey)
                                    val intent = Intent()
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    intent.setClassName(context.getPackageName(), activityName)
                                    val pluginIntent = mPluginLoader.convertActivityIntent(intent)
                                    // setFlags replaces the whole flag set, so NEW_TASK is applied
                                    // again to the converted intent.
                                    pluginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    mPluginLoader.startActivityInPluginProcess(pluginIntent)
                                    Log.e("BDThemeManager", "start activity success " + activityName + "  " + pluginIntent)
                                    prevUUID = themeUUID
                                    break
                                } catch (e: Throwable) {
                                    Log.e("BDThemeManager", "start activity error", e)
                                    Thread.sleep(500)
                                }
                            }
                            callback?.onEnterComplete()
                        }
                    } else if (fromId == 1002L) {
                        // A missing service_classname throws a NullPointerException on the
                        // caller's thread before any work is queued.
                        val serviceClassName = bundle.getString("service_classname")!!
                        singleThreadPool.execute {
                            // Unlike 1001, this path does not kill an existing process, retry or
                            // update prevUUID. An exception ends the task without invoking the
                            // callback.
                            var installedPlugin = getInstalledPlugin(themeUUID)
                            if (installedPlugin.plugins.isEmpty()) {
                                installedPlugin = installPlugin(zipPath, md5File(zipPath), false)
                                Log.d("BDThemeManager", "installPlugin " + installedPlugin)
                            } else {
                                Log.d("BDThemeManager", "installPlugin " + installedPlugin)
                            }
                            loadPlugin(installedPlugin.UUID, partKey)
                            callApplicationOnCreate(partKey)
                            val intent = Intent()
                            intent.setClassName(context.getPackageName(), serviceClassName)
                            mPluginLoader.startPluginService(intent)
                            callback?.onEnterComplete()

                        }
                    }
                }
            }
        }
    }

    override fun onPluginServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onPluginServiceConnected(name, service)
        Log.e("BDThemeManager", "onPluginServiceConnected " + name + " " + service)
    }

    override fun onPluginServiceDisconnected(name: ComponentName?) {
        super.onPluginServiceDisconnected(name)
        Log.e("BDThemeManager", "onPluginServiceDisconnected " + name)
    }

    override fun getPluginProcessServiceName(partKey: String?): String {
        return themeServiceName
    }

    /**
     * Blocks, polling once per second until no running service matches themeServiceName.
     */
    fun killThemeServiceProcess() {
        val processId = getThemeProcessId()
        Log.e("BDThemeManager", "killThemeServiceProcess " + processId)
        if (processId > 0) {
            try {
                Log.e("BDThemeManager", "stopPluginProcessService " + processId)
                // A failure to stop the service is logged and rethrown, so the process is then not
                // killed.
                stopPluginProcessService()
            } catch (e: Exception) {
                Log.e("BDThemeManager", "kill theme", e)
                throw e
            }
            Process.killProcess(processId)
            while (getThemeProcessId() > 0) {
                Log.e("BDThemeManager", "wait for service killed")
                Thread.sleep(1000)
            }
        }
        // Also runs when no process was found, so disconnection handling follows every kill
        // attempt that returns normally.
        onPluginServiceDisconnected(null)
        Log.e("BDThemeManager", "killThemeServiceProcess success")
    }

    fun getThemeProcessId(): Int {
        try {
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // The first service whose class name matches supplies the pid; the rest of the list is
            // not checked.
            val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)
            Log.e("BDThemeManager", "services count " + runningServices.size)
            for (runningServiceInfo in runningServices) {
                Log.e("BDThemeManager", "runningServiceInfo " + runningServiceInfo.service.className)
                if (runningServiceInfo.service.className == themeServiceName) {
                    Log.e("BDThemeManager", "kill process " + runningServiceInfo.process)
                    return runningServiceInfo.pid
                }
            }
        } catch (e: Throwable) {
            Log.e("BDThemeManager", "getThemeProcessId", e)
        }
        // -1 means not found or the lookup threw; the caller treats any value not above 0 as no
        // process.
        return -1
    }
}
