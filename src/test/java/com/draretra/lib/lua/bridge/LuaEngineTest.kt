/*
 * Runs the SDK's Lua engine against a local backend from BackendStandIn that names lua for
 * speech_to_text, text_to_speech, translate and transliterate. setUp resets the SDK through
 * setUpSdk with a LuaReportHttpListener that fills reports. It then builds a TranslateHandler from
 * the fetched config and clears its cache and the log. Tests call the handler's Kotlin methods and
 * also run scripts on the shared LuaBridge through lua(). backend.requestCount shows which answers
 * came from the cache rather than from the network.
 */
package com.draretra.lib.lua.bridge

import android.app.Application
import android.util.Base64
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.backend.BackendStandIn
import com.draretra.lib.lua.LuaBridge
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.setUpSdk
import com.draretra.lib.lua.utils.TransUtil
import com.microsoft.cognitiveservices.speech.ToneSpeech
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The Lua engine against the backend stand-in: J6, J7, J14, the Lua paths of J8 and J9, and J19. */
@RunWith(RobolectricTestRunner::class)
class LuaEngineTest {
    private lateinit var app: Application
    private lateinit var backend: BackendStandIn
    private lateinit var url: String
    private lateinit var handler: TranslateHandler
    /**
     * Each map the engine reports through LuaReportHttpListener, latest last.
     */
    private val reports = mutableListOf<Map<*, *>>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        backend = BackendStandIn(
            listOf("speech_to_text", "text_to_speech", "translate", "transliterate").associateWith { "lua" })
        url = backend.start()
        // The builder block adds the report listener before initSDK runs.
        setUpSdk(app, url) {
            setLuaReportHttpListener(object : LuaReportHttpListener {
                override fun onExecute(result: Map<*, *>) {
                    reports.add(result)
                }
            })
        }
        handler = runBlocking { EngineConfigHelper.requestConfig(app, needCache = true) }!!
        // Empties the handler's cache so that the first call of each test reaches the backend.
        handler.clearCache()
        ShadowLog.clear()
    }

    @After
    fun tearDown() {
        backend.close()
    }

    /**
     * Runs a script on the shared LuaBridge and converts its returned table to a map. The !! fails
     * the test if there is no bridge or the script returns nothing, so every script ends by
     * returning a table.
     */
    private fun lua(script: String) = LuaBridge.obtainInstance()!!.executeScript(script)!!.toMap()

    private fun heard(file: File) = ToneSpeech.hear(ToneSpeech.pcmOf(file.readBytes()), 500)

    @Test
    fun translateWithTransliteration_thenThe429MessageOnce() {
        // needTryTransliteration adds srcTransLit, the pinyin reading of the detected Chinese
        // source.
        val rsp = handler.doTranslate("你好世界", "auto", "en", 7L, needTryTransliteration = true)!!
        assertEquals("hello world", rsp.result)
        assertEquals("zh", rsp.srcLanguage)
        assertEquals("nǐ hǎo shì jiè", rsp.srcTransLit)
        assertEquals(0, rsp.code)

        // the repeat takes the transliteration from the cache
        handler.doTranslate("你好世界", "auto", "en", 8L, needTryTransliteration = true)
        assertEquals(1, backend.requestCount("/draretra/transliterate"))
        assertTrue(handler.doTransliterate("你好世界", "zh")!!.isCached)

        // The next request is refused with a rate limit, which the engine reports with the message
        // below; the es translate after it succeeds again.
        backend.rateLimit(1)
        assertEquals("Too many attempts, try again later.", handler.doTranslate("hello", "en", "es", 9L)!!.errorMessage)
        assertEquals("unsupported target language: xx", handler.doTranslate("hello", "en", "xx", 10L)!!.errorMessage)
        assertEquals("hola", handler.doTranslate("hello", "en", "es", 11L)!!.result)
    }

    @Test
    fun transliterate_repeatIsCached() {
        // In mixed text the French accent is dropped and the Chinese part is read as pinyin, all
        // in one request.
        val first = handler.doTransliterate("Ça va, 北京欢迎你", "fr")!!
        assertEquals("Ca va, běi jīng huān yíng nǐ", first.result)
        assertFalse(first.isCached)
        val again = handler.doTransliterate("Ça va, 北京欢迎你", "fr")!!
        assertTrue(again.isCached)
        assertEquals(first.result, again.result)
        assertEquals(1, backend.requestCount("/draretra/transliterate"))
    }

    @Test
    fun detectLanguageWithCache_delimiter_version_engineConfig_executeFunction() {
        assertEquals("ja", handler.doDetectLanguage("こんにちは世界", "chat"))
        // The repeat is answered from the cache, so there is only one detect request in all.
        assertEquals("ja", handler.doDetectLanguage("こんにちは世界", "chat"))
        assertEquals(1, backend.requestCount("/draretra/detect"))
        // Digits alone give an empty language rather than an error.
        assertEquals("", handler.doDetectLanguage("12345", "chat"))

        assertEquals("|||", handler.obtainDelimiter())
        assertEquals("1.0.0", handler.getLuaVersion())
        val config = JSONObject(handler.getEngineConfig())
        assertEquals("lua", config.getString("text_to_speech"))
        assertEquals("lua", config.getString("detect_lang"))

        val sts = backend.requestCount("/sts")
        // get_sdk_config makes exactly one more STS request.
        handler.doExecutionFunction("get_sdk_config")
        assertEquals(sts + 1, backend.requestCount("/sts"))
    }

    @Test
    fun ttsHttpDownload_binaryAudio_participleMerge() = runBlocking {
        // Without voiceName the script returns a URL and the engine downloads the audio, so
        // audioType is http.
        val http = handler.doTextToSpeech("hello world", "en", false)!!
        assertNull(http.errorMessage)
        assertEquals("http", http.audioType)
        assertEquals(listOf("hello world"), heard(http.file!!))

        // With voiceName en-US-Tone the audio comes in the response body (binary). It is stored at
        // a different url from the http one.
        val binary = handler.doTextToSpeech("hello world", "en", false, voiceName = "en-US-Tone")!!
        assertEquals("binary", binary.audioType)
        assertNotEquals(http.url, binary.url)
        assertEquals(listOf("hello world"), heard(binary.file!!))

        // participle=true merges the sentences into one file, which is heard as both sentences.
        val merged = handler.doTextToSpeech("Good morning. Hello world.", "en", true)!!
        assertNull(merged.errorMessage)
        assertEquals(listOf("Good morning Hello world"), heard(merged.file!!))
    }

    @Test
    fun ttsDownloadFailures_endInAnErrorNotAHang() = runBlocking {
        // the server has lost the audio of any text with "Bye"
        lua("""
            local tts = do_text_to_speech
            function do_text_to_speech(text, target, param)
              local r = tts(text, target, param)
              if text:find("Bye") then r.result.url = r.result.url:gsub("/audio", "/gone") end
              return r
            end
            return {}
        """)
        // withTimeout turns a hang into a test failure after 10 s.
        suspend fun tts(text: String, participle: Boolean = false) =
            withTimeout(10_000) { handler.doTextToSpeech(text, "en", participle)!! }
        assertNotNull(tts("Bye now").errorMessage)
        // one lost piece: no truncated audio
        assertNotNull(tts("Good morning. Bye now.", participle = true).errorMessage)
        // the audio file can't be written, or there is no cache folder
        File(LuaCallMethod.cachePath, TransUtil.obtainFileName("hello", "en", true, null)).mkdirs()
        assertNotNull(tts("hello").errorMessage)
        val cachePath = LuaCallMethod.cachePath
        // Without a cache path the audio has nowhere to go. finally restores the path, since
        // cachePath is static and outlives this test.
        LuaCallMethod.cachePath = null
        try {
            assertNotNull(tts("hello world").errorMessage)
        } finally {
            LuaCallMethod.cachePath = cachePath
        }
    }

    @Test
    fun sttFromBase64Wav_cachedRepeat_andNoSpeech() {
        val wav = ToneSpeech.toWav(ToneSpeech.speak("Hello there. How are you?").pcm)
        val audio = Base64.encodeToString(wav, Base64.NO_WRAP)
        // The Base64 WAV is recognized without punctuation, with en as the source language.
        val rsp = handler.doSpeechToText(audio, "en", 3)!!
        assertEquals("Hello there How are you", rsp.result)
        assertEquals("en", rsp.srcLanguage)
        // The same audio and language are answered from the cache.
        assertTrue(handler.doSpeechToText(audio, "en", 3)!!.isCached)

        val silence = Base64.encodeToString(ByteArray(32000), Base64.NO_WRAP)
        // 32000 zero bytes give "no speech recognized".
        assertEquals("no speech recognized", handler.doSpeechToText(silence, "en", 1)!!.errorMessage)
    }

    @Test
    fun httpModule_getPostHeadersBase64BodyAndNoRedirect() {
        // ht_http takes a url, method, body, headers, a number, and optional redirect and
        // body-encoding options. nofollow returns the 302 itself with its location, while the
        // default follows it. base64 returns the body Base64-encoded. The server echoes x-trace in
        // its response headers.
        val r = lua("""
            local base = ht_config().endpoint
            local get = ht_http(base .. "/draretra/tts?lang=en&text=hi", "GET", "", {["x-trace"] = "t1"}, 5, "nofollow")
            local followed = ht_http(base .. "/draretra/tts?lang=en&text=hi", "GET", "", {}, 5)
            local post = ht_http(base .. "/draretra/tts", "POST", '{"text":"hi","lang":"en"}',
                {["content-type"] = "application/json", ["x-trace"] = "t2"}, 5, "", "base64")
            return { get = get.code, location = get.header.location, trace = get.header["x-trace"],
                     followed = followed.code, post = post.code, post_trace = post.header["x-trace"], body = post.body }
        """)
        // Lua numbers come back as Double.
        assertEquals(302.0, r["get"])
        assertEquals("$url/draretra/audio?lang=en&text=hi", r["location"])
        assertEquals("t1", r["trace"])
        assertEquals(200.0, r["followed"])
        assertEquals(200.0, r["post"])
        assertEquals("t2", r["post_trace"])
        val wav = Base64.decode(r["body"] as String, Base64.DEFAULT)
        assertEquals(listOf("hi"), ToneSpeech.hear(ToneSpeech.pcmOf(wav), 500))
    }

    @Test
    fun cacheModule_writeReadExistsRemove() {
        // The ht_cache functions return tables with code and data. After remove, exists reports
        // ERR_NOT_EXISTS and read's data is nil.
        val r = lua("""
            local w = ht_cache_write("j19", "v1")
            local e1, got = ht_cache_exists("j19"), ht_cache_read("j19")
            local rm = ht_cache_remove("j19")
            return { w = w.code, e1 = e1.code, got = got.data, rm = rm.code,
                     e2 = ht_cache_exists("j19").code, gone = ht_cache_read("j19").data }
        """)
        // gone has no entry, because a nil value leaves no key in a Lua table.
        assertEquals(mapOf("w" to "OK", "e1" to "OK", "got" to "v1", "rm" to "OK", "e2" to "ERR_NOT_EXISTS"), r)
    }

    @Test
    fun cryptoModules_base64HashHmacUrlUuidEncryptDecrypt() {
        // ht_hash takes its key and data Base64-encoded, as the ht_base64_encode wrappers show,
        // and returns the digest in the named format. ht_decrypt, ht_hash and ht_url_encoder
        // return a second value holding an error.
        val r = lua("""
            local b64 = ht_base64_encode("你好 hi")
            local enc = ht_url_encoder("encode", "a b&c=汉")
            local cipher = ht_encrypt("0123456789abcdef", "secret text")
            local plain, err = ht_decrypt("0123456789abcdef", cipher)
            local _, bad = ht_decrypt("0123456789abcdef", "AAAA")
            local _, hash_err = ht_hash("SHA1", "", b64, "hex")
            local _, url_err = ht_url_encoder("decode", "a%20b")
            return { b64 = b64, back = ht_base64_decode(b64),
                     md5 = ht_hash("MD5", "", ht_base64_encode("abc"), "hex"),
                     hmac = ht_hash("HMAC-SHA256", ht_base64_encode("key"),
                         ht_base64_encode("The quick brown fox jumps over the lazy dog"), "hex"),
                     enc = enc, dec = ht_url_encoder("decode", enc),
                     uuid1 = ht_uuid(), uuid2 = ht_uuid(),
                     cipher = cipher, plain = plain, err = err, bad = bad, hash_err = hash_err, url_err = url_err }
        """)
        assertEquals("5L2g5aW9IGhp", r["b64"])
        assertEquals("你好 hi", r["back"])
        assertEquals("900150983cd24fb0d6963f7d28e17f72", r["md5"])
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8", r["hmac"])
        assertEquals("a%20b%26c%3D%E6%B1%89", r["enc"])
        assertEquals("a b&c=汉", r["dec"])
        // Two UUIDs of the usual 36 characters, and they differ.
        assertEquals(36, (r["uuid1"] as String).length)
        assertNotEquals(r["uuid1"], r["uuid2"])
        // Encryption changes the text, and decrypting with the same key restores it with no error;
        // the input AAAA yields an error string instead.
        assertNotEquals("secret text", r["cipher"])
        assertEquals("secret text", r["plain"])
        assertNull(r["err"])
        // success leaves the error slots nil
        assertNull(r["hash_err"])
        assertNull(r["url_err"])
        assertTrue(r["bad"] is String)
    }

    @Test
    fun reportDataReportLogConfig_andLuaErrorsReachTheGlobalErrorListener() {
        val dataReports = mutableListOf<Pair<String, HashMap<*, *>?>>()
        handler.registerDataReportModule(object : LuaDataReportListener {
            override fun onReport(type: String, data: HashMap<*, *>?) {
                dataReports.add(type to data)
            }
        })
        // ht_report goes to the LuaReportHttpListener, and ht_data_report goes to the registered
        // LuaDataReportListener with its table or null. ht_log writes to the Android log.
        lua("""
            ht_report({ lua_method = "m", code = "0", scene = "j19" })
            ht_data_report("evt", { n = 2 })
            ht_data_report("bare")
            ht_log("j19tag", "j19msg")
            return {}
        """)
        assertEquals("m", reports.last()["lua_method"])
        assertEquals("j19", reports.last()["scene"])
        // A report with no HTTP call carries http_url as the string "null".
        assertEquals("null", reports.last()["http_url"])
        // The Lua number 2 arrives as 2.0, and a report without a table arrives as null.
        assertEquals(listOf("evt" to hashMapOf("n" to 2.0), "bare" to null), dataReports.takeLast(2))
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("tag:j19tag  msg:j19msg") })
        // ht_config exposes the endpoint from the engine's config, which is the backend's url.
        assertEquals(url, lua("return ht_config()")["endpoint"])
        // the engine's own backend calls are reported too
        handler.doTransliterate("你好", "zh")
        assertEquals("do_transliterate", reports.last()["lua_method"])

        val errors = mutableListOf<Throwable>()
        // Drops the shared engine so that the builder below creates a new one with a global error
        // listener.
        TranslateControl.release()
        val withListener = TranslateHandler.Builder()
            .setApp(app)
            .setScriptFile(File(app.cacheDir, ".lua/cache_lua.trans").absolutePath)
            .setTransParamConfig(JSONObject().put("endpoint", url))
            .setLuaGlobalErrorListener(object : LuaGlobalErrorListener {
                override fun onError(e: Throwable) {
                    errors.add(e)
                }
            })
            .build()
        // A missing function and a failing script each reach the listener: two errors, with the
        // script's second.
        withListener.doExecutionFunction("no_such_function")
        LuaBridge.obtainInstance()!!.executeScript("error('j19 boom')")
        assertEquals(2, errors.size)
        assertTrue(errors[1].message!!.contains("j19 boom"))
    }

    @Test
    fun registeredGlobalInterface_hearsScriptErrorsMissingFunctionsAndFailingModules() {
        val errors = mutableListOf<Throwable>()
        // Registered on TranslateControl, the listener hears errors raised by the current engine.
        TranslateControl.registerGlobalInterface(object : LuaGlobalErrorListener {
            override fun onError(e: Throwable) {
                errors.add(e)
            }
        })
        val bridge = LuaBridge.obtainInstance()!!
        bridge.registerModule("j19_fail", object : LuaMethodHandler {
            // A Kotlin module that always throws; its exception reaches the listener with its
            // message unchanged.
            override fun onExecute(arguments: Array<LuaValue>?): LuaValue = throw IllegalStateException("j19 module down")
        })
        bridge.executeScript("error('j19 boom')")
        handler.doExecutionFunction("no_such_function")
        lua("j19_fail() return {}")
        // Three errors arrive in call order: the script error, the missing function, and the
        // module's exception.
        assertEquals(3, errors.size)
        assertTrue(errors[0].message!!.contains("j19 boom"))
        assertEquals("j19 module down", errors[2].message)
    }
}
