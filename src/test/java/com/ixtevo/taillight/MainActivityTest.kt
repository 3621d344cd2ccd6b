/*
 * Checks two host activities. The one named by the launch intent writes the privacy preferences
 * when it starts and registers the plugin's channels. The other host activity is built directly
 * and has no plugin on the method channel.
 */
package com.ixtevo.taillight

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startRecordsConsentAndRegistersThePluginChannels() {
        val activity = launchApp().get()

        assertEquals(MainActivity::class.java, activity.javaClass)
        val privacy = RuntimeEnvironment.getApplication().getSharedPreferences("AMap.privacy.data", 0)
        assertFalse(privacy.all.isEmpty())
        val dart = DartSide(activity.flutterEngine!!.binaryMessenger)
        dart.listen()
        // Any answer other than NotImplemented shows that a handler is set on the plugin's method
        // channel.
        assertNotEquals(DartSide.NotImplemented, dart.call("isBluetoothEnabled"))
    }

    @Test
    fun fireflyHostRunsWithDefaultBehaviour() {
        val activity = Robolectric.buildActivity(com.ixtevo.firefly_android.MainActivity::class.java).setup().get()

        val dart = DartSide(activity.flutterEngine!!.binaryMessenger)
        // listen is left out because the messenger throws when a channel has no stream handler. A
        // missing method handler makes the call answer NotImplemented instead.
        assertEquals(DartSide.NotImplemented, dart.call("isBluetoothEnabled"))
    }
}
