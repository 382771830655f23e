/*
 * Exercises the SDK's Azure speech paths against a local backend from BackendStandIn that names
 * azure for text_to_speech and speech_to_text. It covers synthesis with SSML and word boundaries,
 * recognition of bytes, streams and microphones, and pronunciation assessment. setUp resets the
 * SDK with setUpSdk, fetches the config into a TranslateHandler, and clears its audio cache and
 * the log. Audio is made by ToneSpeech and heard back with ToneSpeech.hear. Microphones are fed by
 * WavMicrophone or by micPlays through ShadowAudioRecord, and asynchronous results are collected
 * into blocking queues polled with timeouts.
 */
package com.draretra.lib.lua.azure

import android.app.Application
import com.draretra.backend.BackendStandIn
import com.draretra.backend.WavMicrophone
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.azure.assessment.AssessmentErrorCode
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.azure.assessment.OnAssessmentCallback
import com.draretra.lib.lua.azure.msstt.DATA_TYPE
import com.draretra.lib.lua.azure.msstt.MicroSoftSpeechWithMicPhoneTask
import com.draretra.lib.lua.azure.msstt.MicroSoftSttManager
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.setUpSdk
import com.microsoft.cognitiveservices.speech.ToneSpeech
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

/** Azure speech on the SDK stand-in with the backend stand-in's config and STS: J8, J9, J16, J17, assessments. */
@RunWith(RobolectricTestRunner::class)
class AzureSpeechTest {
    private lateinit var app: Application
    private lateinit var backend: BackendStandIn
    /**
     * Built from the backend's config in setUp. Its cache is cleared, so the first synthesis of a
     * text in a test is never a cache hit.
     */
    private lateinit var handler: TranslateHandler
    private val text = "Hello world. How are you?"

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        backend = BackendStandIn(mapOf("text_to_speech" to "azure", "speech_to_text" to "azure"))
        val url = backend.start()
        setUpSdk(app, url)
        handler = runBlocking { EngineConfigHelper.requestConfig(app, needCache = true) }!!
        handler.clearCache()
        // Cleared so that the SSML log check in the tts test matches only that test's logs.
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        // Stops any live dictation a test left running before the backend it talks to closes.
        TranslateControl.stopStt4Live()
        backend.close()
    }

    /** A microphone that plays [pcm], then silence, as fast as it is read; every AudioRecord shares it. */
    private fun micPlays(pcm: ByteArray) {
        // Read position shared by every AudioRecord the provider creates, so a new recorder hears
        // on from where the last one stopped.
        val at = AtomicInteger()
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                    val start = at.getAndAdd(size).coerceAtMost(pcm.size)
                    // Take a 100-byte pcm read 64 bytes at a time. The first read copies 64 bytes.
                    // The second starts at 64, copies 36 and zero-fills 28. From the third on,
                    // start is clamped to 100 and the buffer is all zeros.
                    val n = (pcm.size - start).coerceIn(0, size)
                    System.arraycopy(pcm, start, b, off, n)
                    b.fill(0, off + n, off + size)
                    // Always reports a full buffer, so the recorder never reaches an end of input,
                    // only silence.
                    return size
                }
            }
        }
    }

    /**
     * The !! fails the test when synthesis gives no response.
     */
    private fun tts(say: String): TranslateResponse = runBlocking { handler.doTextToSpeech(say, "en", false) }!!

    /**
     * Pairs a queue with a callback that adds each onComplete result to it. The callback exposes
     * longMode for the recognizer to read.
     */
    private fun collector(longMode: Boolean = true) = LinkedBlockingQueue<TranslateResponse>().let { queue ->
        queue to object : STTCallBack {
            override val longMode = longMode
            override fun onComplete(result: TranslateResponse) {
                queue.add(result)
            }
        }
    }

    /**
     * Records each outcome as an array: success gives ["ok", pcm, filePath, json] and error gives
     * [code, pcm, filePath, message], so tests destructure both the same way.
     */
    private class Assessment(val onFirst: () -> Unit = {}) : OnAssessmentCallback {
        val firstFrame = AtomicInteger()
        val outcome = LinkedBlockingQueue<Array<Any?>>()
        // Counts first frames and runs onFirst, which one test uses to start a second session
        // mid-run.
        override fun onFirstFrame() {
            firstFrame.incrementAndGet()
            onFirst()
        }

        override fun onSuccess(pcm: ByteArray, filePath: String?, recordTime: Long, json: JSONObject, serviceDuration: Int) {
            outcome.add(arrayOf("ok", pcm, filePath, json))
        }

        override fun onError(code: Int, message: String, pcm: ByteArray?, filePath: String?, recordTime: Long) {
            outcome.add(arrayOf(code, pcm, filePath, message))
        }

        // Waits up to 20 s for the next outcome; on timeout the !! throws.
        fun next() = outcome.poll(20, TimeUnit.SECONDS)!!
    }

    @Test
    fun tts_wavWithWordBoundaries_voiceStyleAndRate_cachedOnRepeat() {
        // A rate of 1.5 goes into the SSML as prosody rate 50.0%, the share above normal speed.
        val rsp = runBlocking { handler.doTextToSpeech(text, "en", false, rate = 1.5) }!!
        assertEquals(0, rsp.code)
        assertFalse(rsp.isCached)
        val wav = File(rsp.url!!)
        assertEquals(listOf("Hello world", "How are you"), ToneSpeech.hear(ToneSpeech.pcmOf(wav.readBytes()), 500))
        // the SSML carried the language's voice, its style and the caller's rate
        assertTrue(ShadowLog.getLogs().any {
            it.msg.contains("<voice name='en-US-GuyNeural'><mstts:express-as style='general'><prosody rate='50.0%'")
        })
        // boundaries point into the text, keyed by their audio offset in ms
        val words = rsp.wordBoundary!!.entries.map { (ms, b) ->
            ms to text.substring(b.textOffset.toInt(), (b.textOffset + b.wordLength).toInt())
        }
        // Keys are audio offsets in ms and values index into the text. For example, "world" starts
        // at 240 ms and "How" at 940 ms, after the sentence break.
        assertEquals(listOf(0L to "Hello", 240L to "world", 940L to "How", 1100L to "are", 1260L to "you"), words)

        val again = runBlocking { handler.doTextToSpeech(text, "en", false, rate = 1.5) }!!
        // With the same text, language and rate, the cached file is reused with the same url and
        // MD5.
        assertTrue(again.isCached)
        assertEquals(rsp.url, again.url)
        assertEquals(rsp.fileMD5, again.fileMD5)

        // "&" and "<" are spoken in the SSML, and their boundaries still point into the text
        val sauce = "Salt & pepper < 5 g."
        val spoken = tts(sauce)
        assertEquals(listOf("Salt & pepper < 5 g"), ToneSpeech.hear(ToneSpeech.pcmOf(File(spoken.url!!).readBytes()), 500))
        // Six boundaries, one for each of &, < and the words. Each is still a substring of the
        // unescaped text.
        assertEquals(listOf("Salt", "&", "pepper", "<", "5", "g"), spoken.wordBoundary!!.values.map {
            sauce.substring(it.textOffset.toInt(), (it.textOffset + it.wordLength).toInt())
        })
    }

    @Test
    fun wordBoundaryCacheMap_thenParticipleTtsFromTheCache() {
        // The text has five words, and the map has five boundaries.
        val map = handler.getWordBoundaryCacheMap(text, "en")!!
        assertEquals(5, map.size)
        val file = File(TranslateControl.obtainCurrentAudioPath()!!)
        // Sets a known modification time. Finding the same time at the end shows that neither
        // later call rewrote the file.
        file.setLastModified(1000)
        // both read the stored map and file: no second synthesis
        assertEquals(map.keys, handler.getWordBoundaryCacheMap(text, "en")!!.keys)
        // participle=true is also served from the cached file and its boundaries.
        val participle = runBlocking { handler.doTextToSpeech(text, "en", participle = true) }!!
        assertTrue(participle.isCached)
        assertEquals(file.absolutePath, participle.url)
        assertEquals(map.keys, participle.wordBoundary!!.keys)
        assertEquals(1000, file.lastModified())
    }

    @Test
    fun ttsWav_recognizedFromBytesAndFromAStream() {
        val wav = File(tts(text).url!!)
        val (results, callback) = collector()
        // The same WAV is fed three ways: as raw bytes with its header, as an input stream, and
        // below as bare PCM after silence.
        TranslateControl.translate4Live("en-US", wav.readBytes(), callback)
        TranslateControl.translate4Live("en-US", FileInputStream(wav), callback)
        // a silent stretch long enough for a no-match segment does not end the dictation
        TranslateControl.translate4Live("en-US", ByteArray(32000 * 6) + ToneSpeech.pcmOf(wav.readBytes()), callback)
        repeat(3) {
            val rsp = results.poll(20, TimeUnit.SECONDS)!!
            assertEquals(0, rsp.code)
            // Every dictation result here has type 5.
            assertEquals(5, rsp.type)
            assertEquals("Hello world How are you", rsp.result)
        }
        // silence alone is no speech, whether it ends before the initial-silence timeout or after it
        for (seconds in listOf(3, 6)) {
            // Zero bytes for 3 and then 6 seconds, at the 32000 bytes per second this loop uses.
            // Both lengths end with code -1.
            TranslateControl.translate4Live("en-US", ByteArray(32000 * seconds), callback)
            val silent = results.poll(20, TimeUnit.SECONDS)!!
            assertEquals(-1, silent.code)
            assertTrue(silent.errorMessage!!.contains("no match"))
        }
    }

    @Test
    fun microphone_oneUtteranceOrListeningUntilStop_andToken() {
        // one microphone for the run: each recorder hears on from where the one before stopped
        WavMicrophone.install(File(tts("Hello world. Good. Bye.").url!!))
        // With longMode false the dictation ends after its first utterance, so only "Hello world"
        // arrives.
        val (once, onceCallback) = collector(longMode = false)
        TranslateControl.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, onceCallback)
        assertEquals("Hello world", once.poll(20, TimeUnit.SECONDS)!!.result)

        val (live, liveCallback) = collector()
        // A long-mode run on the same microphone starts at "Good" and delivers each utterance
        // separately until stopped.
        TranslateControl.translate4LiveWithMicrophone("en-US", DATA_TYPE.MICROPHONE, liveCallback)
        assertEquals("Good", live.poll(20, TimeUnit.SECONDS)!!.result)
        assertEquals("Bye", live.poll(20, TimeUnit.SECONDS)!!.result)
        TranslateControl.stopStt4Live()
        // nothing more comes; the recording under way ends at its 5 s initial-silence timeout
        assertNull(live.poll(6, TimeUnit.SECONDS))

        // a recording's task: a result before stop reaches stop's receiver; stop ends the recording
        micPlays(ToneSpeech.speak("Hello world.").pcm)
        val heard = LinkedBlockingQueue<String>()
        val finals = LinkedBlockingQueue<String>()
        val done = MicroSoftSpeechWithMicPhoneTask("en-US")
        // No listeners are given here; in the run below, the third argument receives partial text.
        done.request(null, {}, {}, {})
        // Gives the recording time to hear the phrase before stop, so the final text comes from a
        // result already made.
        Thread.sleep(1000)
        // stop's receiver gets the final text; its second parameter is unused here.
        done.stop { said, _ -> finals.add(said) }
        assertEquals("Hello world", finals.poll(20, TimeUnit.SECONDS))
        WavMicrophone.install(File(tts("One two three four five six seven eight nine ten.").url!!))
        val stopped = MicroSoftSpeechWithMicPhoneTask("en-US")
        stopped.request(null, {}, { heard.add(it) }, {})
        // The first partial is "One", and stopping right after it ends the recording early.
        assertEquals("One", heard.poll(20, TimeUnit.SECONDS))
        stopped.stop { said, _ -> finals.add(said) }
        // The final text lacks "ten", so audio after the stop was not recognized.
        assertFalse(finals.poll(20, TimeUnit.SECONDS)!!.contains("ten"))

        // The live STT engine is the MicroSoftSttManager singleton.
        assertSame(MicroSoftSttManager.getInstance(), TranslateControl.getSttEngine())
        // There is no token until refreshToken supplies one together with a region.
        assertFalse(TranslateControl.hasToken())
        TranslateControl.refreshToken("token", "region")
        assertTrue(TranslateControl.hasToken())
    }

    @Test
    fun assessBeta_scoresTheWavAgainstTheReference() {
        // The speech says "Hello word" against the reference "Hello world". The second word is
        // marked Mispronunciation, accuracy is 90 and completeness is 50.
        val wav = File(tts("Hello word").url!!)
        val (results, callback) = collector()
        TranslateControl.assessBeta("Hello world", "en-US", FileInputStream(wav), callback)
        val rsp = results.poll(20, TimeUnit.SECONDS)!!
        // assessBeta results carry type 6.
        assertEquals(6, rsp.type)
        val best = rsp.assessment!!.nBest!![0]
        assertEquals(90.0, best.pronunciationAssessment!!.accuracyScore, 0.0)
        assertEquals(50.0, best.pronunciationAssessment!!.completenessScore, 0.0)
        assertEquals(listOf("None", "Mispronunciation"), best.words!!.map { it.pronunciationAssessment!!.errorType })
        // An assessment gives exactly one result: nothing else arrives within a second.
        assertNull(results.poll(1, TimeUnit.SECONDS))

        // audio that ends before any voice is no match
        TranslateControl.assessBeta("Hello world", "en-US", FileInputStream(File.createTempFile("silence", ".wav").apply {
            writeBytes(ToneSpeech.toWav(ByteArray(32000 * 2)))
        }), callback)
        // Two seconds of zeros in a WAV end with the NoMatch.NotRecognized message.
        assertEquals("NoMatch.NotRecognized", results.poll(20, TimeUnit.SECONDS)!!.errorMessage)
    }

    @Test
    fun microPronAssessment_withReferenceText_scoresAndSavesTheAudio() {
        micPlays(ToneSpeech.speak("Hello world.").pcm)
        // The STS endpoint supplies the token and region the assessment connects with.
        val sts = TranslateControl.obtainAzureEndPoint()!!
        // a second start while the first session runs leaves that session alone
        val assessment = MicroPronAssessment(sts.token!!, sts.region!!)
        // onFirst starts a second recognizer on the same assessment. The asserts show that the
        // first session's scores, files and single first frame are unaffected.
        val callback = Assessment { assessment.startRecognizer("Hello", false, Assessment()) }
        assessment.startRecognizer("Hello world", false, callback)
        // Destructures the outcome array; a status of "ok" means onSuccess fired.
        val (status, pcm, path, json) = callback.next()
        assertEquals("ok", status)
        val scores = (json as JSONObject).getJSONArray("NBest").getJSONObject(0).getJSONObject("PronunciationAssessment")
        assertEquals(100.0, scores.getDouble("AccuracyScore"), 0.0)
        assertEquals(100.0, scores.getDouble("CompletenessScore"), 0.0)
        // A ProsodyScore is present alongside the other scores.
        assertTrue(scores.has("ProsodyScore"))
        // Both the saved file and the returned PCM hold the spoken phrase.
        assertEquals(listOf("Hello world"), ToneSpeech.hear(File(path as String).readBytes().let(ToneSpeech::pcmOf), 500))
        assertEquals(listOf("Hello world"), ToneSpeech.hear(pcm as ByteArray, 500))
        assertEquals(1, callback.firstFrame.get())

        // no speech: the audio is saved as a WAV too
        micPlays(ByteArray(0))
        val silent = Assessment()
        MicroPronAssessment(sts.token!!, sts.region!!).startRecognizer("Hello world", false, silent)
        // Even on failure the path names a WAV file, whose first four bytes are RIFF.
        assertEquals("RIFF", String(File(silent.next()[2] as String).readBytes(), 0, 4))
    }

    @Test
    fun microPronAssessment_unscripted_scoresEveryWord_andNoVoiceOnSilence() {
        micPlays(ToneSpeech.speak("I like hot tea.").pcm)
        val sts = TranslateControl.obtainAzureEndPoint()!!
        val callback = Assessment()
        // An empty reference text gives an unscripted assessment: the display text comes from
        // recognition, and every recognized word is scored.
        MicroPronAssessment(sts.token!!, sts.region!!).startRecognizer("", callback = callback)
        val (status, _, path, json) = callback.next()
        assertEquals("ok", status)
        val best = (json as JSONObject).getJSONArray("NBest").getJSONObject(0)
        assertEquals("I like hot tea", best.getString("Display"))
        val words = best.getJSONArray("Words")
        assertEquals(4, words.length())
        for (i in 0 until 4) assertEquals(100.0, words.getJSONObject(i).getJSONObject("PronunciationAssessment").getDouble("AccuracyScore"), 0.0)
        assertTrue(File(path as String).exists())

        micPlays(ByteArray(0))
        val silent = Assessment()
        // A null reference with pure silence ends in NO_VOICE with the initial-silence timeout
        // message.
        MicroPronAssessment(sts.token!!, sts.region!!).startRecognizer(null, callback = silent)
        val (code, silence, silencePath, message) = silent.next()
        assertEquals(AssessmentErrorCode.NO_VOICE.code, code)
        assertEquals("noMatch - InitialSilenceTimeout", message)
        assertNotNull(silence)
        // At least 30 × 32000 bytes are saved, and the file has a RIFF header.
        assertTrue(File(silencePath as String).length() >= 30 * 32000)
        assertEquals("RIFF", String(File(silencePath).readBytes(), 0, 4))
    }
}
