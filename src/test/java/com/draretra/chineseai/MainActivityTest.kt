/*
 * Starts MainActivity under Robolectric and checks how its Flutter engine answers calls on the
 * "ht_translation" channel: getPlatformVersion replies with "Android" plus the device's OS
 * release, and an unknown method is reported as not implemented.
 */
package com.draretra.chineseai

import android.os.Build
import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun openingMainActivityAttachesThePlugin() {
        // setup() takes the activity through create, start and resume, so its engine exists before
        // any call is made.
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        val replies = mutableListOf<String>()
        val reply = object : MethodChannel.Result {
            override fun success(result: Any?) { replies += "success $result" }
            override fun error(code: String, message: String?, details: Any?) { replies += "error $code" }
            override fun notImplemented() { replies += "notImplemented" }
        }
        dart.callFromDart("ht_translation", "getPlatformVersion", null, reply)
        dart.callFromDart("ht_translation", "noSuchMethod", null, reply)
        // Replies are recorded in call order, and idling the main looper runs queued work so both
        // have arrived before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("success Android ${Build.VERSION.RELEASE}", "notImplemented"), replies)
    }
}
