package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.Logger
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Azure speech to text: audio data and streams go through MicroSoftSpeechTask (all segments of the
 * audio, joined), the microphone through MicroSoftSpeechWithMicPhoneTask (one utterance per task).
 * Every result reaches STTCallBack.onComplete on a worker thread, with type 5.
 *
 * Token for data and streams: the one refreshToken set, else the one the callback's onRenewToken
 * gives (kept for later calls), else the engine's STS key. The microphone task fetches the STS key
 * itself.
 */
class MicroSoftSttManager private constructor() : STTEngine {

    @Volatile
    private var token: String? = null

    @Volatile
    private var region: String? = null

    @Volatile
    private var listening: MicListening? = null

    override fun translate(language: String?, data: ByteArray, callback: STTCallBack) {
        translate(language, ByteArrayInputStream(data), callback)
    }

    /** Reads the stream to its end, then recognizes it. */
    internal fun translate(language: String?, stream: InputStream, callback: STTCallBack) {
        Logger.i(TAG, "translate language:$language")
        thread(name = TAG, isDaemon = true) {
            val response = MicroSoftSpeechTask(language, stream)
                .execute({ obtainToken(callback) }, CHANNELS, SAMPLE_RATE)
                ?: errorResponse(-1, "language can not be empty")
            Logger.i(TAG, "translate code:${response.code} result:${response.result}")
            callback.onComplete(response)
        }
    }

    /**
     * Listens to the microphone until stop, replacing any listening before. Each utterance heard is
     * delivered with the file its audio was appended to (when a path is given). With
     * callback.longMode, listening goes on after each utterance and after each no-match; otherwise
     * it ends with the first utterance or error. An utterance in progress when stop is called is
     * still delivered.
     */
    internal fun listen(language: String?, path: String?, callback: STTCallBack) {
        stop()
        if (language.isNullOrEmpty()) {
            callback.onComplete(errorResponse(-1, "language can not be empty"))
            return
        }
        val mic = MicListening(language, path, callback)
        listening = mic
        mic.next()
    }

    override fun stop() {
        Logger.i(TAG, "stop")
        listening?.stopped = true
        listening = null
    }

    override fun hasToken(): Boolean = !token.isNullOrEmpty() && !region.isNullOrEmpty()

    override fun refreshToken(token: String, region: String) {
        Logger.i(TAG, "refreshToken region:$region")
        this.token = token
        this.region = region
    }

    private fun obtainToken(callback: STTCallBack): JSONObject? {
        if (!hasToken()) {
            callback.onRenewToken()?.let { renewed ->
                val key = renewed.key
                val renewedRegion = renewed.region
                if (!key.isNullOrEmpty() && !renewedRegion.isNullOrEmpty()) refreshToken(key, renewedRegion)
            }
        }
        val t = token
        val r = region
        if (!t.isNullOrEmpty() && !r.isNullOrEmpty()) return JSONObject().put("token", t).put("region", r)
        val sts = TranslateControl.obtainAzureEndPoint() ?: return null
        return JSONObject().put("token", sts.token).put("region", sts.region)
    }

    private inner class MicListening(
        private val language: String,
        private val path: String?,
        private val callback: STTCallBack,
    ) {
        @Volatile
        var stopped = false

        fun next() {
            if (TranslateControl.obtainAzureEndPoint() == null) {
                callback.onComplete(errorResponse(-4, "token or region can not be null"))
                return
            }
            val task = MicroSoftSpeechWithMicPhoneTask(language)
            // stop() is how the task takes the receiver of its final text; it is handed over
            // before the request so that no result can come first.
            task.stop { text, voicePath ->
                callback.onComplete(TranslateResponse().apply {
                    type = 5
                    result = text
                    resultId = UUID.randomUUID().toString()
                    targetLang = language
                    url = voicePath
                    file = voicePath?.let { File(it) }
                })
                if (callback.longMode && !stopped) next()
            }
            task.request(path, {}, {}) { message ->
                Logger.i(TAG, "listen error:$message")
                if (!callback.longMode) {
                    callback.onComplete(errorResponse(-1, message))
                } else if (!stopped) {
                    next()
                }
            }
        }
    }

    private fun errorResponse(code: Int, message: String) = TranslateResponse().apply {
        this.code = code
        type = 5
        errorMessage = message
    }

    companion object {
        private const val TAG = "MicroSoftSttManager"
        private const val CHANNELS = 1
        private const val SAMPLE_RATE = 16000
        private val INSTANCE by lazy { MicroSoftSttManager() }

        @JvmStatic
        fun getInstance(): MicroSoftSttManager = INSTANCE
    }
}
