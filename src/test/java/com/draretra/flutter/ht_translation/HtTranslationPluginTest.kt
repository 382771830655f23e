/*
 * Drives the ht_translation method channel the way Dart does, through the engine of a MainActivity
 * built by Robolectric, with the SDK pointed at a local backend started by BackendStandIn. open()
 * registers a Dart-side handler and subscribes to the event channel before each test. That handler
 * records every call the plugin makes toward Dart and answers it with success. open() then runs
 * luaSetup. send, call and ok build on each other: send returns a reader for the reply, call pumps
 * the main looper until a reply exists, and ok also fails on any error code. Tests compare the
 * replies with the recorded calls and events.
 */
package com.draretra.flutter.ht_translation

import android.os.Looper
import com.draretra.backend.BackendStandIn
import com.draretra.backend.WavMicrophone
import com.draretra.chineseai.MainActivity
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSTSHelper
import com.microsoft.cognitiveservices.speech.ToneSpeech
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.LocalMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The plugin as Dart calls it, MainActivity opened as in the start, against the backend stand-in: J5–J13. */
@RunWith(RobolectricTestRunner::class)
class HtTranslationPluginTest {
    /**
     * One answer from the plugin. code is null on success, and is otherwise an error code such as
     * "-1" or "notImplemented". value holds the success result or the error details.
     */
    private class Reply(val code: String?, val message: String?, val value: Any?)

    /**
     * Its config names lua for text_to_speech, which is the engine that an empty engine argument
     * in the tts test resolves to.
     */
    private val backend = BackendStandIn(mapOf("text_to_speech" to "lua"))
    private lateinit var url: String
    private lateinit var dart: LocalMessenger
    /**
     * Every call the plugin sends toward Dart, in arrival order. The list is copy-on-write, so
     * calls() and await conditions can iterate it while other threads append.
     */
    private val toDart = CopyOnWriteArrayList<MethodCall>()
    /**
     * Each event received on ht_translation_event. The cast in the sink means a non-map event
     * fails with ClassCastException.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()

    @Before
    fun open() {
        url = backend.start()
        // setup() takes the activity through its start, so the plugin is registered on this engine
        // before any call below.
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        // Records each plugin-to-Dart call, then answers it with success(null), so the plugin
        // never waits on Dart.
        dart.setDartHandler(CHANNEL) { call, result -> toDart += call; result.success(null) }
        dart.listenFromDart("ht_translation_event", null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event as Map<*, *> }
            override fun error(code: String?, message: String?, details: Any?) {}
            override fun endOfStream() {}
        })
        // luaSetup's engine load runs once the main looper runs, after the config is cleared here.
        dart.callFromDart(CHANNEL, "luaSetup", mapOf("url" to url, "pub" to "pub", "userId" to "u1"), ignore)
        // With the config and its cache file gone and TranslateControl released, the engine load
        // that luaSetup queued fetches a fresh config from this test's backend, not one left by an
        // earlier test.
        EngineConfigHelper.destroy()
        EngineConfigHelper.obtainCacheFile(RuntimeEnvironment.getApplication()).delete()
        TranslateControl.release()
    }

    @After
    fun close() {
        // Only the backend is stopped here; the SDK statics are cleared by the next open().
        backend.close()
    }

    /** Calls as Dart does without waiting; the function gives the reply once it has come. */
    private fun send(method: String, args: Map<String, Any?>?): () -> Reply? {
        // Written by whichever Result callback fires. The returned lambda reads it later, so it
        // stays null until the plugin answers.
        var reply: Reply? = null
        dart.callFromDart(CHANNEL, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(null, null, result) }
            override fun error(code: String, message: String?, details: Any?) { reply = Reply(code, message, details) }
            override fun notImplemented() { reply = Reply("notImplemented", null, null) }
        })
        // Nothing here pumps the looper: a reply posted to the main thread arrives only once await
        // idles it.
        return { reply }
    }

    private fun call(method: String, args: Map<String, Any?>?): Reply {
        val reply = send(method, args)
        // Waits by idling the main looper, because replies can be posted there; after 20 s the
        // check throws "timed out".
        await { reply() != null }
        return reply()!!
    }

    private fun ok(method: String, args: Map<String, Any?>): Map<*, *>? {
        val reply = call(method, args)
        // Success means a null code, and the failure text carries the method and the plugin's
        // message. A null value is allowed, since stop methods answer success(null).
        assertNull("$method: ${reply.message}", reply.code)
        return reply.value as Map<*, *>?
    }

    private fun await(condition: () -> Boolean) {
        // The deadline is 20 s from now. The condition is checked first, so one that already holds
        // returns without idling.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs the tasks queued on the main looper, where replies and channel traffic are
            // delivered. The 5 ms sleep gives background threads time between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * Returns the arguments of each recorded call of that method, in order; the cast assumes map
     * arguments.
     */
    private fun calls(method: String) = toDart.filter { it.method == method }.map { it.arguments as Map<*, *> }

    private fun wavOf(text: String) =
        File.createTempFile("speech", ".wav").apply { writeBytes(ToneSpeech.toWav(ToneSpeech.speak(text).pcm)) }

    /** Every microphone plays [text], then the silence of a room, at recording speed. */
    private fun micSays(text: String) = WavMicrophone.install(wavOf(text))

    @Test
    fun luaSetupNeedsUrlAndPubThenLogsReportsAndTracksReachDart() {
        // luaSetup answers -1 when url is missing or pub is missing. userId is not required, as
        // the third call shows.
        assertEquals("-1", call("luaSetup", mapOf("pub" to "pub")).code)
        assertEquals("-1", call("luaSetup", mapOf("url" to url)).code)
        assertNull(call("luaSetup", mapOf("url" to url, "pub" to "pub")).code)

        // A single translate with serviceScenario "home" produces a log line, a Lua execute report
        // and exactly one service track, all sent to Dart on the method channel.
        ok("translate", mapOf("text" to "你好", "targetLang" to "en", "serviceScenario" to "home"))
        assertTrue(calls("writeLocalLog").any { it["method"] == "i" && it["tag"] != null })
        assertTrue(calls("reportLuaExecute").isNotEmpty())
        val track = calls("reportServiceTrack").single()
        assertEquals(listOf("home", "translate", true), listOf(track["scenario"], track["service"], track["success"]))
    }

    @Test
    fun translateGivesTheTranslationAndTheSourceReading() {
        val rsp = ok("translate", mapOf("text" to "你好世界", "targetLang" to "en"))!!
        assertEquals(listOf("hello world", "zh", "nǐ hǎo shì jiè"), listOf(rsp["result"], rsp["srcLanguage"], rsp["srcTransLit"]))
    }

    @Test
    fun transliterateReadsTheDetectedLanguage() {
        val rsp = ok("transliterate", mapOf("text" to "我想喝茶"))!!
        assertEquals(listOf("wǒ xiǎng hē chá", "zh"), listOf(rsp["result"], rsp["srcLanguage"]))
    }

    @Test
    fun ttsWithTheLuaEngineAndWithAzure() {
        // An empty engine takes the configured text_to_speech engine, lua here, as the tracked
        // engines below show; "azure" selects Azure.
        for (engine in listOf("", "azure")) {
            val rsp = ok("tts", mapOf("text" to "Good morning.", "targetLang" to "en", "engine" to engine))!!
            // The url is a local file path, and the audio in it must be heard as the text.
            val heard = ToneSpeech.hear(ToneSpeech.pcmOf(File(rsp["url"] as String).readBytes()), 500)
            assertEquals(engine, listOf("good morning"), heard.map { it.lowercase() })
        }
        // One service track per tts call, in call order.
        assertEquals(listOf("lua", "azure"), calls("reportServiceTrack").map { it["engine"] })
    }

    @Test
    fun sttHearsTheAudioFile() {
        val rsp = ok("stt", mapOf("audioPath" to wavOf("thanks friend").path, "targetLang" to "en-US", "duration" to 2))!!
        assertEquals("thanks friend", rsp["result"])
    }

    @Test
    fun voiceTestRecognizerScoresTheFileAgainstTheText() {
        // The file says "hello world" but the reference is "hello word". One of the two reference
        // words matches, so completeness is 50.
        val rsp = ok("voiceTestRecognizer", mapOf("voicePath" to wavOf("hello world").path, "targetLang" to "en-US", "text" to "hello word"))!!
        val scores = ((rsp["assessment"] as Map<*, *>)["NBest"] as List<*>).let { (it[0] as Map<*, *>)["PronunciationAssessment"] as Map<*, *> }
        assertEquals(50.0, (scores["CompletenessScore"] as Number).toDouble(), 0.01)
    }

    @Test
    fun recognizeFromMicroPhoneTellsDartWhenRecordingStartsThenStopRecognize() {
        micSays("hello world")
        val rsp = ok("recognizeFromMicroPhone", mapOf("text" to "hello world", "targetLang" to "en-US"))!!
        // The plugin tells Dart once that recording has begun.
        assertEquals(1, toDart.count { it.method == "startRecognize" })
        // The code comes back as the Double 0.0, not as an Int.
        assertEquals(0.0, rsp["code"])
        assertEquals("hello world", rsp["DisplayText"])
        // More than 44 bytes, the size of a canonical WAV header, so audio was written after the
        // header.
        assertTrue(File(rsp["audioPath"] as String).length() > 44)
        assertNull(ok("stopRecognize", emptyMap()))
    }

    @Test
    fun continuousRecognitionSendsTextAndResultsUntilStopped() {
        micSays("hello world")
        assertNull(ok("startContinuousRecognition", mapOf("targetLang" to "en-US")))
        // A second start while a session runs answers -21.
        assertEquals("-21", call("startContinuousRecognition", mapOf("targetLang" to "en-US")).code)
        await { events.any { it["event"] == "onRecognized" } }
        // The last partial before the final result already holds the whole phrase.
        assertEquals("hello world", events.last { it["event"] == "onRecognizing" }["text"])
        val result = events.first { it["event"] == "onRecognized" }
        assertEquals(listOf("RecognizedSpeech", "hello world"), listOf(result["reason"], result["text"]))
        assertNull(ok("pauseContinuousRecognition", emptyMap()))
        assertNull(ok("resumeContinuousRecognition", emptyMap()))
        assertNull(ok("stopContinuousRecognition", emptyMap()))
        assertTrue(File(result["audioPath"] as String).length() > 44)
        // Each event goes both to the event channel and to Dart as a continuousRecognitionEvent
        // call, with the same maps in the same order.
        assertEquals(events, calls("continuousRecognitionEvent"))
        // onReady precedes every other event.
        assertEquals("onReady", events.first()["event"])
        // Once stopped, a new session can start.
        assertNull(ok("startContinuousRecognition", mapOf("targetLang" to "en-US")))
        assertNull(ok("stopContinuousRecognition", emptyMap()))
    }

    @Test
    fun continuousAssessmentStartStopAndCancel() {
        micSays("good morning")
        // The start replies with the given sessionId and status "started".
        assertEquals(mapOf("sessionId" to "s1", "status" to "started"),
            ok("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s1")))
        assertEquals("-21", call("startContinuousAssessment", mapOf("targetLang" to "en-US")).code)
        // Assessment and recognition share one busy state: while an assessment runs, either start
        // answers -21.
        assertEquals("-21", call("startContinuousRecognition", mapOf("targetLang" to "en-US")).code)
        await { events.any { it["event"] == "onRecognized" } }
        val result = ok("stopContinuousAssessment", emptyMap())!!
        assertEquals(listOf("good morning", "success"), listOf(result["finalTranscript"], result["assessmentStatus"]))
        // Unaltered ToneSpeech audio scores 100 accuracy.
        assertEquals(100.0, (result["assessment"] as Map<*, *>)["AccuracyScore"])
        await { events.any { it["event"] == "onStop" } }
        assertEquals(events, calls("continuousPronAssessmentEvent"))
        // The sequence numbers run 1, 2, 3 and so on, with no gap, from onStart to onStop.
        assertEquals((1..events.size).toList(), events.map { (it["sequence"] as Number).toInt() })
        assertEquals(listOf("onStart", "onRecognizing", "onRecognized", "onStop"), events.map { it["event"] }.distinct())
        // The final onStop carries the session id and terminal=true.
        assertEquals(listOf("s1", true), listOf(events.last()["sessionId"], events.last()["terminal"]))

        events.clear()
        ok("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s2"))
        // s2 is cancelled right after its start, so the only onStop for s2 carries reason
        // "cancel".
        assertNull(ok("cancelContinuousAssessment", emptyMap()))
        await { events.any { it["event"] == "onStop" } }
        assertEquals(mapOf("s2" to "cancel"), events.filter { it["event"] == "onStop" }.associate { it["sessionId"] to it["reason"] })

        // A stop that comes while the start still fetches the endpoint (its key expired): the start
        // then records nothing.
        events.clear()
        // Moving requestTime back by expire × 1000 makes the stored key count as expired, so the
        // next start must fetch the endpoint again before recording.
        EngineSTSHelper.obtainValidApiKey("default")!!.apply { requestTime -= expire * 1000 }
        // send does not wait, so the stop below arrives while this start is still fetching.
        val start = send("startContinuousAssessment", mapOf("targetLang" to "en-US", "sessionId" to "s3"))
        assertEquals("stop", ok("stopContinuousAssessment", emptyMap())!!["reason"])
        await { start() != null }
        // The start then fails with -1, and no onStart or recognition events are sent, only the
        // stop's onStop.
        assertEquals("-1", start()!!.code)
        assertEquals(listOf("onStop"), events.map { it["event"] })
    }

    @Test
    fun missingArgumentsAnswerTheirCodes() {
        val wav = wavOf("hello").path
        // Each entry leaves out one or more arguments. -2 means no text, -3 no audio path and -4
        // no language. tts with nothing set reports -2, so text is checked before language. The
        // continuous starts with nothing set report -4, as they need only targetLang.
        val codes = listOf(
            "translate" to mapOf("targetLang" to "en"),
            "tts" to emptyMap(),
            "transliterate" to emptyMap(),
            "voiceTestRecognizer" to mapOf("voicePath" to wav, "targetLang" to "en-US"),
            "stt" to mapOf("targetLang" to "en-US"),
            "voiceTestRecognizer" to mapOf("targetLang" to "en-US", "text" to "hello"),
            "stt" to mapOf("audioPath" to wav),
            "voiceTestRecognizer" to mapOf("voicePath" to wav, "text" to "hello"),
            "recognizeFromMicroPhone" to mapOf("text" to "hello"),
            "startContinuousRecognition" to emptyMap(),
            "startContinuousAssessment" to emptyMap(),
        ).map { (method, args) -> call(method, args).code }
        assertEquals(listOf("-2", "-2", "-2", "-2", "-3", "-3", "-4", "-4", "-4", "-4", "-4"), codes)
    }

    private companion object {
        const val CHANNEL = "ht_translation"
        /**
         * Result for calls whose answer no test reads, such as the luaSetup in open().
         */
        val ignore = object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun error(code: String, message: String?, details: Any?) {}
            override fun notImplemented() {}
        }
    }
}
