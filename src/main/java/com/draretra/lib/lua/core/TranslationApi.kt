/*
 * Host-facing entry point for the translation services. Each call gets the engine handler through
 * obtainHandler, under a Mutex, then runs the service on the IO dispatcher and sends exactly one
 * track record. It returns the response, or null when no handler could be had. Callback-based
 * services (Azure speech to text, file assessment) are turned into suspend calls by awaitResponse.
 * The microphone assessment returns at once and delivers its single answer through onResult.
 * pendingAssessments lets stopMicroAssessment answer an assessment that has not replied yet. A
 * track record counts as a success only when a response exists, has code 0 and has no
 * errorMessage.
 */
package com.draretra.lib.lua.core

import android.util.Base64
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.azure.assessment.AssessmentErrorCode
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.azure.assessment.OnAssessmentCallback
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.Logger
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 面向宿主（Flutter 插件）的服务入口：取得按配置建好的 TranslateHandler，执行各项服务，
 * 并把每次服务的结果（场景、引擎、耗时、成败）交给 EngineSDK 的 ServiceTrackListener。
 */
object TranslationApi {
    private const val TAG = "TranslationApi"

    /** Source language passed to the engine's translate: the engine detects it. */
    private const val SOURCE_AUTO = "auto"
    /**
     * Engine name compared against TranslateControl.transTarget entries, and reported as the
     * engine for every assessment.
     */
    private const val AZURE = "azure"

    /**
     * A kotlinx Mutex is not reentrant, so code running inside requestConfig must not call
     * obtainHandler again or it will suspend forever.
     */
    private val handlerLock = Mutex()

    /** Ends a running microphone assessment that has not answered yet (see stopMicroAssessment). */
    private val pendingAssessments = ConcurrentHashMap<MicroPronAssessment, (Int, String) -> Unit>()

    /**
     * The engine handler from EngineConfigHelper.requestConfig (config and engine loaded once, later
     * calls reuse it). One caller at a time, so concurrent calls do not set the engine up twice.
     * Null before EngineSDK.initSDK or when no config could be had.
     */
    suspend fun obtainHandler(): TranslateHandler? {
        // Logs and returns null without touching the Mutex when initSDK has not run.
        val app = EngineSDK.obtainApplication() ?: return null.also {
            Logger.w(TAG, "obtainHandler() sdk not initialised")
        }
        return handlerLock.withLock { EngineConfigHelper.requestConfig(app, true) }
    }

    suspend fun translate(text: String, target: String, scenario: String): TranslateResponse? {
        // Taken before obtainHandler, so costMs includes any config or engine loading that this
        // call triggers.
        val startTs = System.currentTimeMillis()
        val handler = obtainHandler()
        val rsp = withContext(Dispatchers.IO) {
            // A null handler gives a null response, which track records as "engine not ready".
            handler?.doTranslate(text, SOURCE_AUTO, target, startTs, true)
        }
        // Reports the engine named by the response, falling back to the configured translate
        // engine. When both are null, the record carries an empty engine.
        track(scenario, "translate", rsp?.engine ?: TranslateControl.transTarget?.translate, startTs, rsp)
        return rsp
    }

    /**
     * The text's language is detected first (for the scenario), then the text is transliterated
     * from it.
     */
    suspend fun transliterate(text: String, scenario: String): TranslateResponse? {
        val startTs = System.currentTimeMillis()
        val handler = obtainHandler()
        val rsp = withContext(Dispatchers.IO) {
            // Both steps run in one IO block. The detected language becomes the source language of
            // doTransliterate.
            handler?.let { it.doTransliterate(text, it.doDetectLanguage(text, scenario)) }
        }
        track(scenario, "transliterate", rsp?.engine ?: TranslateControl.transTarget?.transliterate, startTs, rsp)
        return rsp
    }

    suspend fun textToSpeech(
        text: String,
        target: String,
        scenario: String,
        voiceName: String?,
        rate: Double,
        engine: String,
        startTs: Long = System.currentTimeMillis(),
    ): TranslateResponse? {
        // startTs defaults to the call time, but a caller can pass an earlier time so costMs
        // covers its own preparation.
        val handler = obtainHandler()
        val rsp = withContext(Dispatchers.IO) {
            handler?.doTextToSpeech(text, target, false, voiceName, rate, engine)
        }
        // Reports Azure whenever it was requested or is the configured TTS engine, even if the
        // response names another engine.
        val usedEngine = if (engine == AZURE || TranslateControl.transTarget?.text_to_speech == AZURE) {
            AZURE
        } else {
            rsp?.engine ?: TranslateControl.transTarget?.text_to_speech
        }
        track(scenario, "tts", usedEngine, startTs, rsp)
        return rsp
    }

    /**
     * Recognizes an audio file with the configured speech_to_text engine: Azure gets the file's
     * bytes, a Lua engine gets them Base64 encoded.
     */
    suspend fun speechToText(audioPath: String, language: String, duration: Int, scenario: String): TranslateResponse? {
        val startTs = System.currentTimeMillis()
        val handler = obtainHandler()
        // Read after obtainHandler, so it reflects the config that call may just have loaded.
        val engine = TranslateControl.transTarget?.speech_to_text
        val rsp = if (handler == null) {
            null
        } else if (engine == AZURE) {
            // The whole file is read into memory. A missing file throws out of speechToText, and
            // no track record is sent for that call.
            val data = withContext(Dispatchers.IO) { File(audioPath).readBytes() }
            // Suspends until the handler calls onComplete. If it never does, the coroutine stays
            // suspended until it is cancelled.
            awaitResponse { callback -> handler.translate4Live(language, data, callback) }
        } else {
            withContext(Dispatchers.IO) {
                // NO_WRAP yields one line of Base64 with no line breaks.
                val audioContent = Base64.encodeToString(File(audioPath).readBytes(), Base64.NO_WRAP)
                handler.doSpeechToText(audioContent, language, duration)
            }
        }
        track(scenario, "stt", rsp?.engine ?: engine, startTs, rsp)
        return rsp
    }

    /**
     * Pronunciation assessment of a recorded file against the reference text.
     */
    suspend fun assessVoice(
        voicePath: String,
        text: String,
        language: String,
        scenario: String,
        startTs: Long = System.currentTimeMillis(),
    ): TranslateResponse? {
        val handler = obtainHandler()
        // The stream is opened here and given to assessBeta. A missing file throws
        // FileNotFoundException before any tracking.
        val rsp = if (handler == null) null else awaitResponse { callback ->
            handler.assessBeta(text, language, FileInputStream(voicePath), callback)
        }
        // The engine is always recorded as Azure, whatever the handler used.
        track(scenario, "assessment", AZURE, startTs, rsp)
        return rsp
    }

    /**
     * Starts a pronunciation assessment on the microphone (unscripted when text is empty). onStarted
     * runs at the first audio frame; onResult runs once, on the main thread, with the assessment
     * JSON plus "code" (0), "audioPath", "recordTime" and "serviceDuration", or with "code" and
     * "message" when it failed. Returns the running assessment, or null when no Azure key was had.
     */
    suspend fun startMicroAssessment(
        text: String?,
        targetLang: String,
        serviceScenario: String,
        onResult: (json: String) -> Unit,
        onStarted: () -> Unit,
    ): MicroPronAssessment? {
        val startTs = System.currentTimeMillis()
        // Guards finish, so only the first of success, error, a failed start or a cancel is
        // tracked and passed to onResult; later ones are dropped.
        val answered = AtomicBoolean(false)
        fun finish(json: JSONObject) {
            if (!answered.compareAndSet(false, true)) return
            val code = json.optInt("code")
            track(serviceScenario, "assessment", AZURE, startTs, code == 0, json.optString("message", ""))
            // Each answer starts its own coroutine on the main dispatcher, so onResult never runs
            // on the recognizer's thread.
            CoroutineScope(Dispatchers.Main).launch { onResult(json.toString()) }
        }
        fun fail(code: Int, message: String) = finish(JSONObject().put("code", code).put("message", message))

        // Any exception from the STS request becomes null, so it ends through fail instead of
        // being thrown to the caller.
        val sts = withContext(Dispatchers.IO) {
            try {
                EngineConfigHelper.requestSTSKey("default", AZURE, "access_token")
            } catch (e: Exception) {
                Logger.e(TAG, "startMicroAssessment sts error:${e.message}", e)
                null
            }
        }
        val token = sts?.token
        val region = sts?.region
        // An empty token or region counts as missing. onResult receives the FAILED code and the
        // method returns null, with nothing to stop.
        if (token.isNullOrEmpty() || region.isNullOrEmpty()) {
            fail(AssessmentErrorCode.FAILED.code, "azure token is null")
            return null
        }
        val assessment = MicroPronAssessment(token, region, targetLang)
        // Registered before startRecognizer, so a stop that arrives before any callback can still
        // answer with CANCEL.
        pendingAssessments[assessment] = { code, message -> fail(code, message) }
        assessment.startRecognizer(text, callback = object : OnAssessmentCallback {
            override fun onFirstFrame() {
                CoroutineScope(Dispatchers.Main).launch { onStarted() }
            }

            // The result JSON is copied by re-parsing its text, so the extra keys are added to the
            // copy and the callback's object is left as it was.
            override fun onSuccess(pcm: ByteArray, filePath: String?, recordTime: Long, json: JSONObject, serviceDuration: Int) {
                // Removed before finishing, so a later stopMicroAssessment finds nothing pending
                // and sends no CANCEL.
                pendingAssessments.remove(assessment)
                finish(JSONObject(json.toString()).apply {
                    put("code", 0)
                    put("audioPath", filePath)
                    put("recordTime", recordTime)
                    put("serviceDuration", serviceDuration)
                })
            }

            override fun onError(code: Int, message: String, pcm: ByteArray?, filePath: String?, recordTime: Long) {
                pendingAssessments.remove(assessment)
                finish(JSONObject().apply {
                    put("code", code)
                    put("message", message)
                    put("audioPath", filePath)
                    put("recordTime", recordTime)
                })
            }
        })
        return assessment
    }

    /**
     * Stops a microphone assessment. One that has not answered by then answers CANCEL.
     */
    suspend fun stopMicroAssessment(assessment: MicroPronAssessment?) {
        assessment ?: return
        withContext(Dispatchers.IO) { assessment.stopRecognizer() }
        // remove returns the fail action only while the assessment is still pending. If a callback
        // answered first, remove returns null and nothing more is sent. If a callback finishes
        // after this, the answered flag in finish drops it.
        pendingAssessments.remove(assessment)?.invoke(AssessmentErrorCode.CANCEL.code, "stopped")
    }

    /** Waits for the one answer of a callback-style service. */
    private suspend fun awaitResponse(start: (STTCallBack) -> Unit): TranslateResponse =
        suspendCancellableCoroutine { cont ->
            val answered = AtomicBoolean(false)
            // The answered flag keeps a second onComplete from resuming the continuation twice,
            // which would throw.
            start(object : STTCallBack {
                override fun onComplete(result: TranslateResponse) {
                    if (answered.compareAndSet(false, true)) cont.resume(result)
                }

                // Provides the current Azure region and token from TranslateControl, or null when
                // no endpoint is available.
                override fun onRenewToken(): TransAzureConfig? {
                    val sts = TranslateControl.obtainAzureEndPoint() ?: return null
                    return TransAzureConfig().apply {
                        region = sts.region
                        key = sts.token
                    }
                }
            })
        }

    private fun track(scenario: String, service: String, engine: String?, startTs: Long, rsp: TranslateResponse?) {
        val message = when {
            rsp == null -> "engine not ready"
            else -> rsp.errorMessage ?: ""
        }
        // Example: a response with code 0 but errorMessage "timeout" is recorded as success false
        // with message "timeout". cached is true only when the response says so.
        track(scenario, service, engine, startTs, rsp != null && rsp.code == 0 && rsp.errorMessage == null, message, rsp?.isCached == true)
    }

    private fun track(
        scenario: String,
        service: String,
        engine: String?,
        startTs: Long,
        success: Boolean,
        message: String,
        cached: Boolean = false,
    ) {
        val data = JSONObject().apply {
            put("scenario", scenario)
            put("service", service)
            put("engine", engine ?: "")
            // Milliseconds from the given startTs to this moment.
            put("costMs", System.currentTimeMillis() - startTs)
            put("success", success)
            put("cached", cached)
            put("message", message)
        }
        Logger.i(TAG, "track:$data")
        // Without a listener, the record is only logged.
        EngineSDK.obtainServiceTrackListener()?.onTrack(data)
    }
}
