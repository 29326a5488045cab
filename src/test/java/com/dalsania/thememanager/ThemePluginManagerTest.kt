/*
 * Drives ThemePluginManager only through enter: 1001 starts the theme activity, 1002 the theme
 * service, -1 exits and -2 clears the installed copy. JUnit builds a new instance per test, so
 * each test gets its own manager and a freshly registered PluginProcessService whose binder
 * connects directly. Work queued on the manager's singleThreadPool is awaited with drain before
 * asserting, and calls counts callbacks.
 */
package com.dalsania.thememanager

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle

import com.dalsania.thememanager.ThemeHostExample.Companion.registerThemeService
import com.tencent.shadow.dynamic.host.EnterCallback
import com.tencent.shadow.dynamic.impl.ManagerFactoryImpl
import com.tencent.shadow.dynamic.loader.PluginLoader

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ThemePluginManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val service = registerThemeService()
    private val manager = ManagerFactoryImpl().buildManager(app) as ThemePluginManager
    /**
     * Atomic because the callback may run on the manager's worker thread.
     */
    private val calls = AtomicInteger()
    private val callback = EnterCallback { calls.incrementAndGet() }

    /**
     * With the default argument this creates theme.zip in the temporary folder, and a second call
     * in one test fails because the file exists.
     */
    private fun themeBundle(zipPath: String? = themeZip().path) = Bundle().apply {
        putString("theme_path", zipPath)
        putString("theme_uuid", "theme-1")
        putString("theme_part_key", "theme")
        putString("activity_classname", "com.example.ThemeActivity")
        putString("service_classname", "com.example.ThemeService")
    }

    private fun themeZip() = tmp.newFile("theme.zip").also { zip ->
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("config.json"))
            // Laid out as readInstalledPlugin reads it: one part "theme" backed by theme.apk.
            it.write("""{"UUID":"theme-1","plugins":[{"partKey":"theme","apkName":"theme.apk"}]}""".toByteArray())
            it.putNextEntry(ZipEntry("theme.apk"))
            it.write("apk".toByteArray())
        }
    }

    /** Waits until the worker thread has run every job queued before this call. */
    private fun drain() = manager.singleThreadPool.submit {}.get()

    @Test
    fun startsThemeActivityFromInstalledZipAndDropsCallWithinOneSecond() {
        val bundle = themeBundle()
        manager.enter(app, 1001, bundle, callback)
        // A second enter within a second is dropped, so one callback and one activity follow.
        manager.enter(app, 1001, bundle, callback)
        drain()

        assertEquals(1, calls.get())
        val started = shadowOf(app).nextStartedActivity
        // The loader rewrote the target to the container activity and carried the plugin class as
        // an extra.
        assertEquals(PluginLoader.CONTAINER_ACTIVITY, started.component!!.className)
        assertEquals("com.example.ThemeActivity", started.getStringExtra(PluginLoader.PLUGIN_CLASS_NAME))
        assertNull(shadowOf(app).nextStartedActivity)
        // The installed folder is named by the zip's md5.
        val installedApk = File(app.filesDir, "bd-themes/" + manager.md5File(bundle.getString("theme_path")!!) + "/theme.apk")
        assertEquals(installedApk, manager.getInstalledPlugin("theme-1").plugins["theme"])
        assertTrue(installedApk.exists())
    }

    @Test
    fun startsThemeService() {
        manager.enter(app, 1002, themeBundle(), callback)
        drain()

        assertEquals(1, calls.get())
        assertEquals("com.example.ThemeService", shadowOf(app).allStartedServices.last().component!!.className)
    }

    /**
     * Lists the theme service as running in process 4242 while [enter] runs, takes it off the list
     * once that process is killed, and checks that it was.
     */
    private fun killWhileThemeServiceRuns(enter: () -> Unit) {
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app.packageName, manager.themeServiceName)
        running.pid = 4242
        val activityManager = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        activityManager.setServices(listOf(running))
        enter()
        val deadline = System.currentTimeMillis() + 10_000
        // The kill happens on the worker thread, so poll every 50 ms for up to 10 s.
        while (!ShadowProcess.wasKilled(4242) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Unlisted so later lookups no longer see the theme service running.
        activityManager.setServices(emptyList())
        drain()
        assertTrue(ShadowProcess.wasKilled(4242))
    }

    @Test
    fun startOfAnotherThemeKillsRunningThemeProcess() {
        killWhileThemeServiceRuns { manager.enter(app, 1001, themeBundle(), callback) }

        assertEquals(1, calls.get())
        assertEquals(PluginLoader.CONTAINER_ACTIVITY, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedStartKillsThemeProcessOnNextStartOfSameTheme() {
        // A file that exists but is not a zip still ends with a callback, unlike the absent zips
        // in missingZipStartsNothing, hence two calls.
        val broken = tmp.newFile("broken.zip").apply { writeText("not a zip") }
        manager.enter(app, 1001, themeBundle(broken.path), callback)
        drain()

        killWhileThemeServiceRuns { manager.enter(app, 1001, themeBundle(), callback) }

        assertEquals(2, calls.get())
    }

    @Test
    fun exitStopsServiceAndKillsThemeProcess() {
        manager.enter(app, 1002, themeBundle(), callback)
        drain()

        // Exit takes an empty bundle and gives no callback, so calls stays at 1.
        killWhileThemeServiceRuns { manager.enter(app, -1, Bundle(), callback) }

        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(manager.mPpsController)
        assertEquals(1, calls.get())
    }

    @Test
    fun clearCacheRemovesInstalledCopyUntilNextStart() {
        val bundle = themeBundle()
        manager.enter(app, 1002, bundle, callback)
        drain()
        val installedApk = manager.getInstalledPlugin("theme-1").plugins["theme"]!!

        // No drain: the clearing is expected done, and the callback counted, when enter returns.
        manager.enter(app, -2, bundle, callback)

        assertEquals(2, calls.get())
        assertTrue(manager.getInstalledPlugin("theme-1").plugins.isEmpty())
        assertFalse(installedApk.exists())
        // The next start installs again from the zip.
        manager.enter(app, 1002, bundle, callback)
        drain()
        assertTrue(installedApk.exists())
    }

    @Test
    fun missingZipStartsNothing() {
        manager.enter(app, 1001, themeBundle(File(tmp.root, "absent.zip").path), callback)
        // Both an absent path and a null path start nothing and never call back.
        manager.enter(app, 1002, themeBundle(null), callback)
        drain()

        assertEquals(0, calls.get())
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun md5FileKeepsLeadingZero() {
        val file = tmp.newFile("theme27")
        file.writeText("theme27")

        // The digest starts with a byte below 0x10, so its leading 0 must stay for 32 hex
        // characters.
        assertEquals("0f1c1cd1b8a4eac39633c6b054cc5844", manager.md5File(file.path))
    }
}
