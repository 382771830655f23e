/*
 * Runs one scripted pronunciation assessment against the Azure Speech service using live
 * microphone audio, or passes the work to SpontaneousSpeechAssessment when no reference text is
 * given. startRecognizer builds a SpeechConfig from the token and region and wraps a
 * MicrophoneStream in an AudioConfig. It sends pronunciation and optional content-assessment
 * settings as speech.context message properties on the recognizer's Connection, then starts a
 * single recognition. Recognized, no-match and canceled events report through
 * OnAssessmentCallback, each with the captured PCM converted to WAV and written to the cache
 * directory. stopRecognizer releases listeners, stream, recognizer and configs in a fixed order,
 * and two atomic flags keep starts and stops from overlapping.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
import com.microsoft.cognitiveservices.speech.Connection
import com.microsoft.cognitiveservices.speech.NoMatchDetails
import com.microsoft.cognitiveservices.speech.NoMatchReason
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SessionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognitionCanceledEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognitionEventArgs
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.util.EventHandler
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * token is used as an authorization token for SpeechConfig and is also handed unchanged to
 * SpontaneousSpeechAssessment, together with region and language.
 */
class MicroPronAssessment(
    val token: String,
    val region: String,
    val language: String = "en-US",
) {

    /**
     * These four SDK and audio objects are created only on the scripted path of startRecognizer,
     * and stopRecognizer closes and nulls each of them.
     */
    private var recognizer: SpeechRecognizer? = null
    private var speechConfig: SpeechConfig? = null
    private var audioConfig: AudioConfig? = null
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Set only when startRecognizer gets null or empty content; on that path none of the four
     * fields above are created.
     */
    private var spontaneousAssessment: SpontaneousSpeechAssessment? = null
    /**
     * True only while stopRecognizer is running, so a nested call, such as the sessionStopped
     * handler firing during cleanup, returns at once.
     */
    private val isStopping = AtomicBoolean(false)
    /**
     * Set by startRecognizer and cleared only in stopRecognizer's finally block, so a second start
     * is refused until a stop has completed.
     */
    private val isRunning = AtomicBoolean(false)

    // 保存事件处理器，以便后续移除
    private var recognizedHandler: EventHandler<SpeechRecognitionEventArgs>? = null
    /**
     * Each handler instance is stored so that stopRecognizer can remove exactly the listener that
     * was added.
     */
    private var sessionStartedHandler: EventHandler<SessionEventArgs>? = null
    private var sessionStoppedHandler: EventHandler<SessionEventArgs>? = null
    private var canceledHandler: EventHandler<SpeechRecognitionCanceledEventArgs>? = null

    /**
     * JSONException can come from building or parsing the JSON objects below, after isRunning is
     * already set.
     */
    @Throws(JSONException::class)
    fun startRecognizer(
        content: String? = null,
        needContentAssessment: Boolean = true,
        callback: OnAssessmentCallback
    ) {
        // 检查是否已经在运行
        if (isRunning.getAndSet(true)) {
            // A call made while a session is active starts nothing and does not report through the
            // callback.
            LogUtils.w(TAG, "startRecognizer: recognizer is already running")
            return
        }

        // Releases whatever a previous session left behind before new config, stream and
        // recognizer objects are created; that clears isRunning, so it is set again.
        stopRecognizer()
        isRunning.set(true)

        // Null or "" means there is no reference text, so the spontaneous assessor owns the
        // session and receives this callback directly.
        if (content.isNullOrEmpty()) {
            LogUtils.i(TAG, "Content is empty, starting Spontaneous Speech Assessment.")
            spontaneousAssessment = SpontaneousSpeechAssessment(token, region, language)
            spontaneousAssessment?.startRecognizer(callback)
            return
        } else {
            LogUtils.i(TAG, "startRecognizer content:$content needContentAssessment:$needContentAssessment")
        }

        // A new config is built on every start because stopRecognizer closes and nulls the
        // previous one.
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region)
        speechConfig?.setSpeechRecognitionLanguage(language)
        speechConfig?.setOutputFormat(OutputFormat.Detailed)

        // With 30000 ms here, the recognizer waits up to 30 s of trailing silence before it ends
        // the utterance.
        speechConfig?.setProperty(
            PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs,
            "30000" // ms - 给用户足够时间（如读长段落、构思句子）
        )

        speechConfig?.setProperty(
            PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs,
            "30000" // 等待超过 30 秒没开口 → 自动停（避免空录音）
        )

        // A 5000 ms pause is treated as a segment boundary inside the recognition.
        speechConfig?.setProperty(
            PropertyId.Speech_SegmentationSilenceTimeoutMs,
            "5000" // 5000ms - 语音分段的静音时长
        )
        // The SDK log file is set only when EngineSDK returns a non-empty path.
        val sdkLogFile = EngineSDK.obtainMsSpeechLogPath()
        if (!sdkLogFile.isNullOrEmpty()) {
            speechConfig?.setProperty(
                PropertyId.Speech_LogFilename,
                sdkLogFile
            )
        }

        // 创建一个固定的音频配置和识别器
        microphoneStream = MicrophoneStream()
        // The recognizer reads its audio through microphoneStream, and the PCM later saved to disk
        // is taken from that same stream.
        audioConfig = AudioConfig.fromStreamInput(microphoneStream)
        recognizer = SpeechRecognizer(speechConfig, audioConfig)

        // This is assigned before recognizeOnceAsync at the end of this method, so it is in place
        // before recognition begins.
        microphoneStream?.firstFrameCallback = {
            callback.onFirstFrame()
        }

        // content is the reference text, scoring uses a 0–100 scale at phoneme granularity, and
        // the final true turns on miscue detection.
        val pronunciationConfig = PronunciationAssessmentConfig(
            content, // Reference content for single utterance
            PronunciationAssessmentGradingSystem.HundredMark, // Example setting
            PronunciationAssessmentGranularity.Phoneme, // Example setting
            true // Enable miscue
        )

        pronunciationConfig.setPhonemeAlphabet("IPA")

        // Enable Prosody Assessment
        pronunciationConfig.enableProsodyAssessment()

        // Convert pronunciation config to JSON string
        val pronunciationAssessmentJson = JSONObject(pronunciationConfig.toJson())
        // This key is added to the SDK-generated JSON directly, because the config object above
        // does not set it.
        pronunciationAssessmentJson.put("dimension", "Comprehensive")

        // Create enrichment object
        val enrichment = JSONObject()
            .put("pronunciationAssessment", pronunciationAssessmentJson)

        // Add content assessment if needed
        if (needContentAssessment) {
            // The topic is always the fixed string "the season", whatever content is passed in.
            val contentJson = JSONObject()
                .put("topic", "the season")
            enrichment.put("contentAssessment", contentJson)
        }


        // Create root object
        val root = JSONObject()
        root.put("enrichment", enrichment)

        // With content assessment on, this gives
        // {"enrichment":{"pronunciationAssessment":{...},"contentAssessment":{"topic":"the
        // season"}}}.
        val phraseDetection = root.toString()

        val phraseOutput = JSONObject()

        phraseOutput.put("format", "Detailed")

        // Build the detailed options
        val detailedOptions = JSONArray()
        // With needContentAssessment false the list is
        // ["WordTimings","PronunciationAssessment","SNR"]; with it true, "ContentAssessment" is
        // added before "SNR".
        detailedOptions.put("WordTimings")
        detailedOptions.put("PronunciationAssessment")
        if (needContentAssessment) {
            detailedOptions.put("ContentAssessment")
        }
        detailedOptions.put("SNR")

        val detailedJson = JSONObject()
        detailedJson.put("options", detailedOptions)
        phraseOutput.put("detailed", detailedJson)


        val phraseOutputJson = phraseOutput.toString()

        // Both message properties are set before recognition starts, so they can go out with the
        // speech.context message for this session.
        val connection = Connection.fromRecognizer(recognizer)

        connection.setMessageProperty("speech.context", "phraseDetection", phraseDetection)
        connection.setMessageProperty("speech.context", "phraseOutput", phraseOutputJson)

        // 创建并保存事件处理器引用
        recognizedHandler = EventHandler { _, speechRecognitionEventArgs ->
            LogUtils.i(TAG, "startRecognizer in recognized event:" + speechRecognitionEventArgs.result.reason)
            // Only RecognizedSpeech leads to onSuccess; every other reason ends in onError.
            when (speechRecognitionEventArgs.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    LogUtils.i(TAG, "RECOGNIZED: Text=${speechRecognitionEventArgs.result.text}")
                    handleRecognizedSpeech(speechRecognitionEventArgs, callback)
                }

                ResultReason.NoMatch -> {
                    handleNoMatch(speechRecognitionEventArgs, callback)
                }

                else -> {
                    // Any reason other than the two above is reported as NO_MATCH with the plain
                    // message "noMatch".
                    val audioData = microphoneStream?.toAudioData()
                    val filePath = audioData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
                    callback.onError(AssessmentErrorCode.NO_MATCH.code, "noMatch", audioData, filePath, microphoneStream?.obtainRecordTime() ?: 0)
                }
            }
        }
        // All four listeners are attached before recognizeOnceAsync, so early events are not
        // missed.
        recognizer?.recognized?.addEventListener(recognizedHandler)

        sessionStartedHandler = EventHandler { _, speechRecognitionEventArgs ->
            LogUtils.i(TAG, "startRecognizer in start event:" + speechRecognitionEventArgs.sessionId)
        }
        recognizer?.sessionStarted?.addEventListener(sessionStartedHandler)

        // A session stop from the service runs the full cleanup from the SDK's event thread;
        // isStopping stops it from overlapping a stop that is already running.
        sessionStoppedHandler = EventHandler { _, speechRecognitionEventArgs ->
            LogUtils.i(TAG, "startRecognizer in stop event:" + speechRecognitionEventArgs.sessionId)
            // 确保会话停止时清理资源
            stopRecognizer()
        }
        recognizer?.sessionStopped?.addEventListener(sessionStoppedHandler)

        canceledHandler = EventHandler { _, speechRecognitionCanceledEventArgs ->
            LogUtils.i(TAG, "startRecognizer in cancel event:"
                + speechRecognitionCanceledEventArgs.errorCode + " errorDetails:"
                + speechRecognitionCanceledEventArgs.errorDetails + " reason:"
                + speechRecognitionCanceledEventArgs.reason)
            // The error message is the cancellation reason only; errorCode and errorDetails appear
            // only in the log.
            doErrorAction(AssessmentErrorCode.CANCEL.code, speechRecognitionCanceledEventArgs.reason.toString(), callback)
        }
        recognizer?.canceled?.addEventListener(canceledHandler)

        LogUtils.i(TAG, "startRecognizer start")
        // The returned future is not awaited, and results arrive only through the handlers
        // registered above.
        recognizer?.recognizeOnceAsync()

    }

    private fun handleNoMatch(
        speechRecognitionEventArgs: SpeechRecognitionEventArgs,
        callback: OnAssessmentCallback
    ) {
        // The no-match reason is read from the result and turned into a message string.
        val noMatchDetail = NoMatchDetails.fromResult(speechRecognitionEventArgs.result)

        LogUtils.i(TAG, "assess: $noMatchDetail")
        val reasonString = when (noMatchDetail.reason) {
            NoMatchReason.NotRecognized -> "noMatch - NotRecognized"
            NoMatchReason.InitialSilenceTimeout -> "noMatch - InitialSilenceTimeout"
            NoMatchReason.InitialBabbleTimeout -> "noMatch - InitialBabbleTimeout"
            NoMatchReason.KeywordNotRecognized -> "noMatch - KeywordNotRecognized"
            else -> "noMatch"
        }
        var errorCode = AssessmentErrorCode.NO_MATCH.code
        // Only the four listed reasons keep NO_MATCH. For example, NotRecognized gives NO_MATCH
        // with "noMatch - NotRecognized", and any other reason gives NO_VOICE with "noMatch".
        if (reasonString == "noMatch") {
            errorCode = AssessmentErrorCode.NO_VOICE.code
        }
        // If the stream has already been released, audioData and filePath are null and the record
        // time is 0.
        val audioData = microphoneStream?.toAudioData()
        val filePath = audioData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
        callback.onError(errorCode, reasonString, audioData, filePath, microphoneStream?.obtainRecordTime() ?: 0)
    }

    private fun handleRecognizedSpeech(
        speechRecognitionEventArgs: SpeechRecognitionEventArgs,
        callback: OnAssessmentCallback
    ) {
        // The service's full JSON response holds the pronunciation, prosody and optional content
        // scores.
        val resultJson = speechRecognitionEventArgs.result.properties.getProperty(
            PropertyId.SpeechServiceResponse_JsonResult
        )

        LogUtils.i(TAG, "resultJson: $resultJson")

        if (resultJson != null) {
            // duration counts 100-nanosecond ticks, so dividing by 10,000,000 gives seconds. For
            // example, 35,000,000 ticks is 3.5 s, which rounds to 4.
            doSuccessAction(
                resultJson,
                (speechRecognitionEventArgs.result.duration.toDouble() / 10_000_000).roundToInt(),
                callback
            )
        } else {
            // A recognized result with no JSON body is reported as FAILED with "noData".
            val audioData = microphoneStream?.toAudioData()
            val filePath = audioData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
            callback.onError(AssessmentErrorCode.FAILED.code, "noData", audioData, filePath, microphoneStream?.obtainRecordTime() ?: 0)
        }
    }

    /**
     * This is the shared error path for cancellations: it saves whatever audio was captured and
     * reports it.
     */
    private fun doErrorAction(code: Int, errorMessage: String, callback: OnAssessmentCallback) {
        val audioData = microphoneStream?.toAudioData()
        val filePath = audioData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
        callback.onError(code, errorMessage, audioData, filePath, microphoneStream?.obtainRecordTime() ?: 0)
    }

    /**
     * serviceDuration is in whole seconds, from handleRecognizedSpeech.
     */
    private fun doSuccessAction(
        jsonStr: String,
        serviceDuration: Int,
        callback: OnAssessmentCallback
    ) {
        // The stream is closed before it is dropped below: recording ends and its time is set.
        microphoneStream?.close()
        val audioData = microphoneStream?.toAudioData()
        // When no audio data is available, onSuccess is never called, yet the stream is still
        // dropped below.
        audioData?.let {
            val wavData = WavMergeUtil.pcmToWav(audioData, 1, MicrophoneStream.SAMPLE_RATE)
            // saveAudio returns null when there is no cache directory, and that null is passed on
            // as the file path.
            val filePath = saveAudio(wavData!!)
            callback.onSuccess(it, filePath, microphoneStream?.obtainRecordTime() ?: 0, JSONObject(jsonStr), serviceDuration)
        }
        // Because the field is now null, a later stopRecognizer skips the stream step, since it
        // was already closed above.
        microphoneStream = null
    }

    /**
     * Returns null when EngineSDK gives no cache directory; otherwise it returns the absolute path
     * of the new WAV file.
     */
    private fun saveAudio(audioData: ByteArray): String? {
        // 需要动态插入一个尾数，所以不是固定的路径文件名字
        return EngineSDK.obtainCacheDir()?.let {
            // The millisecond timestamp gives each saved recording its own file name, so earlier
            // files are not overwritten.
            val audioName = "audio_assessment_${System.currentTimeMillis()}.wav"
            val file = File(it, audioName)
            file.writeBytes(audioData) // 使用 File 类的 writeBytes 方法写入字节数组
            file.absolutePath
        }
    }

    /**
     * Stop the speech recognition
     * 按顺序释放资源，并单独处理每一步的异常
     */
    fun stopRecognizer() {
        // Prevent multiple simultaneous stop calls
        if (!isStopping.compareAndSet(false, true)) {
            // The overlapping call returns at once and does not wait for the cleanup in progress
            // to finish.
            LogUtils.w(TAG, "stopRecognizer: already in progress")
            return
        }

        try {
            LogUtils.i(TAG, "stopRecognizer: starting cleanup")

            // First, stop the spontaneous assessment if it exists
            spontaneousAssessment?.let {
                try {
                    LogUtils.i(TAG, "stopRecognizer: stopping spontaneous assessment")
                    // The field is cleared only if stopping succeeds; after an exception the old
                    // instance is kept.
                    it.stopRecognizer()

                    spontaneousAssessment = null
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error stopping spontaneous assessment", e)
                }
            }

            // Then stop the main recognizer
            recognizer?.let {
                try {
                    LogUtils.i(TAG, "stopRecognizer: stopping recognizer")
                    // Waits at most 3 s for the stop to finish; a timeout or other error is logged
                    // and cleanup goes on.
                    val future = it.stopContinuousRecognitionAsync()
                    if (future != null) {
                        future.get(3, TimeUnit.SECONDS) // 最多等待3秒
                        LogUtils.i(TAG, "stopRecognizer: recognizer stopped successfully")
                    }
                } catch (e: TimeoutException) {
                    LogUtils.e(TAG, "stopRecognizer: stop recognizer timeout", e)
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error stopping recognizer", e)
                }
            }

            // 移除事件监听器
            try {
                LogUtils.i(TAG, "stopRecognizer: removing event listeners")

                // 只移除已设置的监听器，并清空引用
                recognizedHandler?.let {
                    // Listeners are removed while recognizer is still set, because it is nulled
                    // only in a later step.
                    recognizer?.recognized?.removeEventListener(it)
                }
                sessionStartedHandler?.let {
                    recognizer?.sessionStarted?.removeEventListener(it)
                }
                sessionStoppedHandler?.let {
                    recognizer?.sessionStopped?.removeEventListener(it)
                }
                canceledHandler?.let {
                    recognizer?.canceled?.removeEventListener(it)
                }

                // The references are cleared even when recognizer was null and nothing was
                // removed.
                recognizedHandler = null
                sessionStartedHandler = null
                sessionStoppedHandler = null
                canceledHandler = null
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error removing listeners", e)
            }

            // Close microphone stream before recognizer
            try {
                microphoneStream?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing microphone stream")
                    // The audio source is closed before the recognizer that reads from it.
                    it.close()
                    microphoneStream = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing microphone stream", e)
            }

            // Close recognizer
            try {
                recognizer?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing recognizer")
                    it.close()
                    recognizer = null
                }
                // This runs in the same try block as the recognizer close, so if that close
                // throws, audioConfig stays open and set.
                audioConfig?.close()
                audioConfig = null
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing recognizer", e)
            }

            // Close speech config last
            try {
                speechConfig?.let {
                    LogUtils.i(TAG, "stopRecognizer: closing speech config")
                    // The config is closed last, after every object built from it has been
                    // released.
                    it.close()
                    speechConfig = null
                }
            } catch (e: Exception) {
                LogUtils.e(TAG, "stopRecognizer: error closing speech config", e)
            }

            LogUtils.i(TAG, "stopRecognizer: cleanup completed successfully")
        } finally {
            // Mark as not running and allow next start
            isStopping.set(false)
            // Both flags are reset even if a step threw, and for the spontaneous path this is the
            // only place isRunning is cleared.
            isRunning.set(false)
        }
    }

    companion object {
        private const val TAG = "MicroPronAssessment"
    }
}
