package com.draretra.example

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.draretra.backend.BackendStandIn
import com.draretra.backend.WavMicrophone
import com.draretra.chineseai.MainActivity
import com.draretra.chineseai.R
import com.draretra.chineseai.widget.BaseSmallWidget
import com.draretra.chineseai.widget.DailySentenceWidget
import com.draretra.chineseai.widget.FunSceneWidget
import com.draretra.chineseai.widget.SpeakingPracticeWidget
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as the README runs it: the backend stand-in on a free loopback port, MainActivity
 * opened (its FlutterActivity registers the plugins), then the Dart side played: `luaSetup` with the
 * backend's URL, then the calls of `-Dcalls`, a JSON list of `[method, arguments, seconds to wait for the
 * reply]` and of numbers, seconds to let pass before the next call (while the microphone records).
 * Every reply, event and call back to Dart is printed.
 *
 * Options: `-Dengines=text_to_speech=lua,...` (which engine serves each service), `-Dwav=FILE` (what
 * the microphone records), `-Dwidget=daily_sentence|speaking_practice|fun_scene` with
 * `-Dprefs={...}` (the widget's HomeWidgetPreferences).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ExampleStart {

    @Test
    fun start() {
        val engines = prop("engines").split(',').filter { '=' in it }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        BackendStandIn(engines).use { backend ->
            val url = backend.start()
            println("backend: $url")
            WavMicrophone.install(prop("wav").takeIf { it.isNotEmpty() }?.let(::File))
            prop("widget").takeIf { it.isNotEmpty() }?.let { showWidget(it, JSONObject(prop("prefs").ifEmpty { "{}" })) }

            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            println("MainActivity opened")
            val dart = activity.flutterEngine.dartExecutor
            dart.setDartHandler(CHANNEL) { call, result ->
                println("plugin -> Dart: ${call.method} ${call.arguments}")
                result.success(null)
            }
            dart.listenFromDart(EVENTS, null, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("event: $event")
                override fun error(code: String?, message: String?, details: Any?) = println("event error: $code $message")
                override fun endOfStream() = println("event stream ended")
            })
            idle(200)

            call(dart, "luaSetup", mapOf("url" to url, "pub" to "example"), 30.0)
            val calls = JSONArray(prop("calls").ifEmpty { "[]" })
            for (i in 0 until calls.length()) {
                val entry = calls.get(i)
                if (entry is JSONArray) {
                    call(dart, entry.getString(0), plain(entry.opt(1)), entry.optDouble(2, 30.0))
                } else {
                    idle(((entry as Number).toDouble() * 1000).toLong()) // a number: let that many seconds pass
                }
            }
            idle(500)
        }
    }

    /** Makes one call as Dart does and waits up to [seconds] for its reply, printing what comes. */
    private fun call(dart: LocalMessenger, method: String, arguments: Any?, seconds: Double) {
        println("Dart -> plugin: $method $arguments")
        var replied = false
        dart.callFromDart(CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) = println("reply $method: $result").also { replied = true }
            override fun error(code: String, message: String?, details: Any?) =
                println("reply $method: error $code $message").also { replied = true }
            override fun notImplemented() = println("reply $method: not implemented").also { replied = true }
        })
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (!replied && System.currentTimeMillis() < end) idle(20)
        if (!replied) println("reply $method: none within $seconds s")
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Puts the widget on the home screen with the given preferences and prints what it shows. */
    private fun showWidget(name: String, prefs: JSONObject) {
        val context: Context = RuntimeEnvironment.getApplication()
        val (provider, layout) = when (name) {
            "daily_sentence" -> DailySentenceWidget::class.java to R.layout.widget_daily_sentence
            "speaking_practice" -> SpeakingPracticeWidget::class.java to R.layout.widget_speaking_practice
            "fun_scene" -> FunSceneWidget::class.java to R.layout.widget_fun_scene
            else -> error("no widget $name")
        }
        val edit = context.getSharedPreferences(BaseSmallWidget.PREFS_NAME, Context.MODE_PRIVATE).edit()
        prefs.keys().forEach { edit.putString(it, prefs.getString(it)) }
        edit.commit()
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val view = manager.getViewFor(manager.createWidget(provider, layout))
        println("widget $name:")
        printViews(view, context)
        view.performClick()
        println("  tap opens: ${shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data}")
    }

    private fun printViews(view: View, context: Context) {
        val name = if (view.id == View.NO_ID) "" else context.resources.getResourceEntryName(view.id)
        when (view) {
            is TextView -> println("  $name: \"${view.text}\" colour #%08X".format(view.currentTextColor))
            is ImageView -> {
                val bitmap = (view.drawable as? BitmapDrawable)?.bitmap
                val placeholder = (context.getDrawable(R.drawable.widget_preview_scene) as BitmapDrawable).bitmap
                println("  $name: " + if (bitmap == null) "no image"
                    else if (bitmap.sameAs(placeholder)) "placeholder" else "image ${bitmap.width}x${bitmap.height}")
            }
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i), context)
        }
    }

    /** JSON as Flutter's codec hands it over: maps, lists, strings, ints, doubles, booleans. */
    private fun plain(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    private fun prop(name: String) = System.getProperty(name) ?: ""

    private companion object {
        const val CHANNEL = "ht_translation"
        const val EVENTS = "ht_translation_event"
    }
}
