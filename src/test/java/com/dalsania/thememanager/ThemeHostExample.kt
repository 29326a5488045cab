/*
 * Plays the host in a Robolectric run: registers a plugin process service, builds the manager
 * through ManagerFactoryImpl and calls enter with bundle values read from system properties. It
 * prints whether the callback came within 30 s and the intent that was started, rather than
 * asserting either. registerThemeService is shared with ThemePluginManagerTest.
 */
package com.dalsania.thememanager

import android.content.ComponentName
import android.os.Bundle

import com.tencent.shadow.dynamic.host.PluginProcessService
import com.tencent.shadow.dynamic.impl.ManagerFactoryImpl

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Does the host's part: registers the plugin process service, builds the manager and enters it
 * with the fromId and bundle given as -D properties, then prints the intent that was started.
 */
@RunWith(RobolectricTestRunner::class)
class ThemeHostExample {
    @Test
    fun enter() {
        // Sends Android log output to the console.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        registerThemeService()
        val bundle = Bundle()
        // An unset property puts a null string into the bundle.
        bundle.putString("theme_path", System.getProperty("theme.zip"))
        bundle.putString("theme_uuid", System.getProperty("theme.uuid"))
        bundle.putString("theme_part_key", System.getProperty("theme.part"))
        bundle.putString("activity_classname", System.getProperty("theme.activity"))
        bundle.putString("service_classname", System.getProperty("theme.service"))
        val done = CountDownLatch(1)
        val manager = ManagerFactoryImpl().buildManager(app)
        // fromId is 1001 when theme.from is unset; a value that is not a number throws
        // NumberFormatException.
        manager.enter(app, System.getProperty("theme.from", "1001").toLong(), bundle) { done.countDown() }
        println("entered: " + done.await(30, TimeUnit.SECONDS))
        // Prefers the next started activity, falling back to the last started service; prints null
        // when neither was started.
        println("started: " + (shadowOf(app).nextStartedActivity ?: shadowOf(app).allStartedServices.lastOrNull())?.toUri(0))
    }

    companion object {
        /**
         * Binds the theme service's component to a running PluginProcessService, as the host's
         * manifest and the system would.
         */
        fun registerThemeService(): PluginProcessService {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.setupService(PluginProcessService::class.java)
            // A separate manager is built only to read the service class name.
            val component = ComponentName(app.packageName, ThemePluginManager(app).themeServiceName)
            // Any bind to this component gets the service's controller binder.
            shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(null))
            // onServiceConnected then runs inside bindService, so loadPlugin finds the controller
            // already set and never waits.
            shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true)
            return service
        }
    }
}
