// Stand-in for the app's engine backend and the engine's translation services (test scope): the real
// backend can't be reached here. It listens on the loopback address only, on a free port, and every
// answer is computed from the request (speech uses the tone speech of the Azure stand-in).
package com.draretra.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.microsoft.cognitiveservices.speech.ToneSpeech
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * The backend the app's luaSetup url points at.
 *
 * - `POST /config`: the engine config. `engines` says per service which engine serves it: keys
 *   `speech_to_text`, `text_to_speech`, `translate`, `transliterate` (detection follows `translate`),
 *   values `"lua"` or `"azure"` (a missing key is `"azure"`).
 * - `POST /sts`: a fresh token for each request, region and expire (seconds).
 * - `GET /engine/engines.trans`: the engine file (`src/main/assets/engines.trans`); /config gives its MD5.
 * - The engine's services, under `/draretra/`:
 *   `POST translate {text, from, to}` → `{text, from, to}` (a small word table, unknown words kept;
 *   400 for a target language it doesn't know), `POST transliterate {text, lang}` → `{text}`
 *   (pinyin4j's pinyin for Han, accents stripped otherwise), `POST detect {text}` → `{lang}` (by
 *   Unicode script, "" when there are no letters), `GET tts?lang=&text=` → 302 to `GET audio?lang=&text=` (the WAV),
 *   `POST tts {text, lang, voice, rate}` → the WAV, `POST stt {audio: Base64 WAV or PCM, lang}` →
 *   `{text, utterances}`.
 *
 * Every answer repeats the request's `x-…` headers. [rateLimit] makes the next service requests
 * answer 429.
 */
class BackendStandIn(private val engines: Map<String, String> = emptyMap()) : AutoCloseable {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private lateinit var baseUrl: String
    private val limited = AtomicInteger(0)
    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** Starts listening on a free loopback port; gives the base URL, e.g. http://127.0.0.1:40123. */
    fun start(): String {
        val address = InetAddress.getLoopbackAddress()
        val server = HttpServer.create(InetSocketAddress(address, 0), 0)
        val executor = Executors.newCachedThreadPool()
        server.executor = executor
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            } finally {
                exchange.close()
            }
        }
        server.start()
        this.server = server
        this.executor = executor
        baseUrl = "http://${address.hostAddress}:${server.address.port}"
        return baseUrl
    }

    override fun close() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    /** The next [requests] requests to the services under /draretra/ answer 429 Too Many Requests. */
    fun rateLimit(requests: Int) {
        limited.set(requests)
    }

    /** How many requests reached [path] (e.g. "/sts", "/draretra/detect") so far. */
    fun requestCount(path: String): Int = counts[path]?.get() ?: 0

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        counts.getOrPut(path) { AtomicInteger() }.incrementAndGet()
        exchange.requestHeaders.forEach { (name, values) ->
            if (name.lowercase().startsWith("x-")) exchange.responseHeaders[name] = values
        }
        val method = exchange.requestMethod
        if (path.startsWith("/draretra/") && limited.getAndUpdate { if (it > 0) it - 1 else 0 } > 0) {
            exchange.responseHeaders.add("Retry-After", "1")
            return sendJson(exchange, 429, JsonObject().apply { addProperty("error", "too many requests") })
        }
        when {
            method == "POST" && path == "/config" -> sendJson(exchange, 200, config())
            method == "POST" && path == "/sts" -> sendJson(exchange, 200, sts(body(exchange)))
            method == "GET" && path == "/engine/engines.trans" ->
                send(exchange, 200, "application/octet-stream", engineFile().readBytes())
            method == "POST" && path == "/draretra/translate" -> translate(exchange, body(exchange))
            method == "POST" && path == "/draretra/transliterate" ->
                sendJson(exchange, 200, JsonObject().apply {
                    addProperty("text", transliterate(body(exchange).str("text")))
                })
            method == "POST" && path == "/draretra/detect" ->
                sendJson(exchange, 200, JsonObject().apply { addProperty("lang", detect(body(exchange).str("text"))) })
            method == "GET" && path == "/draretra/tts" -> {
                exchange.responseHeaders.add("Location", "$baseUrl/draretra/audio?${exchange.requestURI.rawQuery ?: ""}")
                send(exchange, 302, "text/plain", ByteArray(0))
            }
            method == "GET" && path == "/draretra/audio" ->
                send(exchange, 200, "audio/wav", wav(query(exchange)["text"].orEmpty()))
            method == "POST" && path == "/draretra/tts" ->
                send(exchange, 200, "audio/wav", wav(body(exchange).str("text")))
            method == "POST" && path == "/draretra/stt" -> stt(exchange, body(exchange))
            else -> send(exchange, 404, "text/plain", "no $method $path".toByteArray())
        }
    }

    // ------------------------------------------------------------------ engine backend

    private fun engineFile(): File = File("src/main/assets/engines.trans")

    private fun config(): JsonObject {
        val services = listOf("speech_to_text", "text_to_speech", "translate", "transliterate")
        val sdk = JsonObject()
        services.forEach { sdk.addProperty(it, if (engines[it] == "lua") "lua" else "azure") }
        val lua = JsonObject()
        (services + "detect_lang").forEach { lua.addProperty(it, "lua") }
        val checksum = MessageDigest.getInstance("MD5").digest(engineFile().readBytes())
            .joinToString("") { "%02x".format(it) }
        return JsonObject().apply {
            addProperty("code", 0)
            add("data", JsonObject().apply {
                add("engine", JsonObject().apply {
                    add("sdk", sdk)
                    add("lua", lua)
                })
                add("download", JsonObject().apply {
                    addProperty("file_url", "$baseUrl/engine/engines.trans")
                    addProperty("file_checksum", checksum)
                })
                add("local_param", JsonObject().apply { addProperty("endpoint", baseUrl) })
            })
        }
    }

    private fun sts(request: JsonObject): JsonObject = JsonObject().apply {
        addProperty("code", 0)
        add("data", JsonObject().apply {
            addProperty("token", "${request.str("provider")}-${request.str("business")}-${UUID.randomUUID()}")
            addProperty("region", "loopback")
            addProperty("expire", STS_EXPIRE_SECONDS)
        })
    }

    // ------------------------------------------------------------------ services

    private fun translate(exchange: HttpExchange, request: JsonObject) {
        val text = request.str("text")
        val to = baseLang(request.str("to"))
        if (to !in LANGS) {
            return sendJson(exchange, 400, JsonObject().apply { addProperty("error", "unsupported target language: $to") })
        }
        var from = baseLang(request.str("from"))
        if (from !in LANGS) from = detect(text).ifEmpty { "en" }
        sendJson(exchange, 200, JsonObject().apply {
            addProperty("text", translateText(text, from, to))
            addProperty("from", from)
            addProperty("to", to)
        })
    }

    private fun translateText(text: String, from: String, to: String): String {
        val src = LANGS.indexOf(from)
        val dst = LANGS.indexOf(to)
        val lookup = WORDS.associateBy { it[src].lowercase() }
        // tokens: (text, isWord)
        val tokens = ArrayList<Pair<String, Boolean>>()
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (isCjk(c)) {
                var match: String? = null
                for (len in minOf(5, text.length - i) downTo 1) {
                    val piece = text.substring(i, i + len)
                    if (lookup.containsKey(piece)) {
                        match = piece
                        break
                    }
                }
                val piece = match ?: c.toString()
                tokens.add(piece to true)
                i += piece.length
            } else if (Character.isLetter(c)) {
                var j = i
                while (j < text.length && Character.isLetter(text[j]) && !isCjk(text[j])) j++
                tokens.add(text.substring(i, j) to true)
                i = j
            } else {
                tokens.add(c.toString() to false)
                i++
            }
        }
        val cjkTarget = to == "zh" || to == "ja"
        val out = StringBuilder()
        var lastWasWord = false
        tokens.forEachIndexed { index, (piece, isWord) ->
            if (!isWord) {
                // whitespace between two words is dropped in a CJK target
                val between = piece.isBlank() && tokens.getOrNull(index - 1)?.second == true &&
                    tokens.getOrNull(index + 1)?.second == true
                if (!(cjkTarget && between)) out.append(piece)
                lastWasWord = false
                return@forEachIndexed
            }
            var word = lookup[piece.lowercase()]?.get(dst) ?: piece
            if (!cjkTarget && piece[0].isUpperCase()) word = word.replaceFirstChar { it.uppercase() }
            if (lastWasWord && !cjkTarget) out.append(' ')
            out.append(word)
            lastWasWord = true
        }
        return out.toString()
    }

    private fun transliterate(text: String): String {
        val out = StringBuilder()
        var afterSyllable = false
        text.codePoints().forEach { cp ->
            val syllable = if (cp <= 0xFFFF) PinyinHelper.toHanyuPinyinStringArray(cp.toChar(), PINYIN)?.firstOrNull() else null
            if (syllable != null) {
                if (out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
                // pinyin4j marks the third tone with a breve; pinyin writes a caron
                syllable.forEach { out.append(CARONS.getOrNull(BREVES.indexOf(it)) ?: it) }
                afterSyllable = true
            } else {
                val s = Normalizer.normalize(String(Character.toChars(cp)), Normalizer.Form.NFD)
                    .replace(Regex("\\p{M}+"), "")
                if (afterSyllable && Character.isLetterOrDigit(cp)) out.append(' ')
                out.append(s)
                afterSyllable = false
            }
        }
        return out.toString()
    }

    /** The language of the script most letters are written in ("" without letters). */
    private fun detect(text: String): String {
        val counts = HashMap<String, Int>()
        var kana = false
        text.codePoints().filter { Character.isLetter(it) }.forEach { cp ->
            val script = Character.UnicodeScript.of(cp)
            if (script == Character.UnicodeScript.HIRAGANA || script == Character.UnicodeScript.KATAKANA) kana = true
            val lang = SCRIPT_LANGS[script] ?: return@forEach
            counts[lang] = (counts[lang] ?: 0) + 1
        }
        if (kana) {
            counts["ja"] = (counts["ja"] ?: 0) + (counts.remove("zh") ?: 0)
        }
        return counts.maxByOrNull { it.value }?.key ?: ""
    }

    private fun wav(text: String): ByteArray = ToneSpeech.toWav(ToneSpeech.speak(text).pcm)

    private fun stt(exchange: HttpExchange, request: JsonObject) {
        val audio = try {
            Base64.getMimeDecoder().decode(request.str("audio"))
        } catch (e: IllegalArgumentException) {
            return sendJson(exchange, 400, JsonObject().apply { addProperty("error", "audio is not Base64") })
        }
        val utterances = ToneSpeech.hear(ToneSpeech.pcmOf(audio), ToneSpeech.DEFAULT_SEGMENTATION_SILENCE_MS)
        sendJson(exchange, 200, JsonObject().apply {
            addProperty("text", utterances.joinToString(" "))
            addProperty("lang", request.str("lang"))
            add("utterances", gson.toJsonTree(utterances))
        })
    }

    // ------------------------------------------------------------------ plumbing

    private fun body(exchange: HttpExchange): JsonObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return try {
            JsonParser.parseString(text).asJsonObject
        } catch (e: Exception) {
            JsonObject()
        }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore("=")
            val v = it.substringAfter("=", "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun JsonObject.str(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun sendJson(exchange: HttpExchange, code: Int, json: JsonObject) =
        send(exchange, code, "application/json; charset=utf-8", gson.toJson(json).toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun baseLang(lang: String): String = lang.substringBefore('-').substringBefore('_').lowercase()

    private fun isCjk(c: Char): Boolean {
        val script = Character.UnicodeScript.of(c.code)
        return script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA ||
            script == Character.UnicodeScript.KATAKANA
    }

    companion object {
        const val STS_EXPIRE_SECONDS = 600

        private val LANGS = listOf("en", "zh", "es", "fr", "ja")

        /** One row per word, in the order of LANGS. */
        private val WORDS = listOf(
            listOf("hello", "你好", "hola", "bonjour", "こんにちは"),
            listOf("world", "世界", "mundo", "monde", "世界"),
            listOf("good", "好", "bueno", "bon", "良い"),
            listOf("morning", "早上", "mañana", "matin", "朝"),
            listOf("thanks", "谢谢", "gracias", "merci", "ありがとう"),
            listOf("I", "我", "yo", "je", "私"),
            listOf("learn", "学习", "aprender", "apprendre", "学ぶ"),
            listOf("Chinese", "中文", "chino", "chinois", "中国語"),
            listOf("tea", "茶", "té", "thé", "お茶"),
            listOf("cat", "猫", "gato", "chat", "猫"),
            listOf("friend", "朋友", "amigo", "ami", "友達"),
        )

        /** Tone marks and ü; transliterate takes a polyphonic character's first reading. */
        private val PINYIN = HanyuPinyinOutputFormat().apply {
            toneType = HanyuPinyinToneType.WITH_TONE_MARK
            vCharType = HanyuPinyinVCharType.WITH_U_UNICODE
        }
        private const val BREVES = "ăĕĭŏŭ"
        private const val CARONS = "ǎěǐǒǔ"

        private val SCRIPT_LANGS = mapOf(
            Character.UnicodeScript.LATIN to "en",
            Character.UnicodeScript.HAN to "zh",
            Character.UnicodeScript.HIRAGANA to "ja",
            Character.UnicodeScript.KATAKANA to "ja",
            Character.UnicodeScript.HANGUL to "ko",
            Character.UnicodeScript.CYRILLIC to "ru",
            Character.UnicodeScript.ARABIC to "ar",
            Character.UnicodeScript.GREEK to "el",
            Character.UnicodeScript.HEBREW to "he",
            Character.UnicodeScript.THAI to "th",
            Character.UnicodeScript.DEVANAGARI to "hi",
        )
    }
}
