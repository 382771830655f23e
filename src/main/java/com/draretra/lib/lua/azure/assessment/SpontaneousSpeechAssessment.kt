/*
 * Runs one unscripted pronunciation assessment with the Azure Speech SDK on live microphone audio
 * and reports the result, the recording and a saved WAV file to an OnAssessmentCallback. The
 * constructor builds the config and a SpeechRecognizer that pulls from a MicrophoneStream, which
 * is already recording; startRecognizer then attaches the assessment config and event handlers and
 * starts recognizeOnceAsync. A recognized result with NBest entries goes to doSuccessAction, while
 * no match, parse failure and cancellation go to doErrorAction, and both paths close the stream,
 * save its audio and drop it. Session stop triggers stopRecognizer, which tears everything down on
 * a background thread and leaves recognizer and config null, so each instance serves one
 * recognition.
 */
package com.draretra.lib.lua.azure.assessment

import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.WavMergeUtil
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
import com.microsoft.cognitiveservices.speech.SpeechRecognitionResult
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.util.EventHandler
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

class SpontaneousSpeechAssessment(
    token: String,
    region: String,
    language: String = "en-US"
) {

    companion object {
        private const val TAG = "SpontaneousSpeechAssessment"
        /**
         * Used for both the initial and the end silence timeout below, and passed to the SDK as a
         * millisecond string.
         */
        private const val SILENCE_TIMEOUT_MS = 30000L  // 30 seconds
        /**
         * Five seconds longer than SILENCE_TIMEOUT_MS, so stopRecognizer's wait outlasts a
         * recognition that is still running through a full silence timeout.
         */
        private const val RECOGNIZE_STOP_TIMEOUT_MS = 35000L
    }

    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var microphoneStream: MicrophoneStream? = null
    /**
     * Kept so stopRecognizer can wait on or cancel the running recognition. The success and error
     * paths null it, after which stopRecognizer skips the wait.
     */
    private var recognizeFuture: Future<SpeechRecognitionResult>? = null

    /**
     * The handlers are stored so stopRecognizer can remove the same instances that startRecognizer
     * added.
     */
    private var recognizedHandler: EventHandler<SpeechRecognitionEventArgs>? = null
    private var canceledHandler: EventHandler<SpeechRecognitionCanceledEventArgs>? = null
    private var sessionStoppedHandler: EventHandler<SessionEventArgs>? = null

    // Runs one cleanup at a time (isStopping); its idle thread ends instead of living on.
    private val cleanupExecutor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * True while a cleanup task is queued or running; the task resets it in its finally block, so
     * a later stopRecognizer call can run again.
     */
    private val isStopping = AtomicBoolean(false)

    init {
        // Create speech config from authorization token
        speechConfig = SpeechConfig.fromAuthorizationToken(token, region).apply {
            speechRecognitionLanguage = language
            outputFormat = OutputFormat.Detailed

            // Set silence timeouts directly via SpeechConfig
            setProperty(
                PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs,
                SILENCE_TIMEOUT_MS.toString()
            )
            setProperty(
                PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs,
                SILENCE_TIMEOUT_MS.toString()
            )
            // A 5000 ms pause inside speech ends the phrase, and recognizeOnceAsync returns only
            // that first phrase.
            setProperty(
                PropertyId.Speech_SegmentationSilenceTimeoutMs,
                "5000"
            )

            val logPath = EngineSDK.obtainMsSpeechLogPath()
            if (logPath != null && logPath.isNotEmpty()) {
                setProperty(PropertyId.Speech_LogFilename, logPath)
            }
        }

        // Init microphone stream & recognizer
        val stream = MicrophoneStream()
        microphoneStream = stream
        val audioConfig = AudioConfig.fromStreamInput(stream)
        recognizer = SpeechRecognizer(speechConfig, audioConfig)
    }

    fun startRecognizer(callback: OnAssessmentCallback) {
        LogUtils.i(TAG, "startRecognizer for spontaneous speech with unscripted assessment")

        // For Spontaneous Speech, we use empty reference text (unscripted assessment)
        // This allows the recognizer to accept any speech content

        val pronunciationConfig = PronunciationAssessmentConfig(
            "",
            PronunciationAssessmentGradingSystem.HundredMark,
            PronunciationAssessmentGranularity.Phoneme,
            false  // enableMiscue - must be false for unscripted assessment
        ).apply {
            enableProsodyAssessment()
        }

        // Must be applied before recognizeOnceAsync starts so that the request carries the
        // assessment settings.
        pronunciationConfig.applyTo(recognizer)

        // Set before recognition starts, because the SDK's first read is what invokes the
        // callback.
        microphoneStream?.firstFrameCallback = { callback.onFirstFrame() }

        // Handle recognized speech events
        recognizedHandler = EventHandler { _, args ->
            LogUtils.i(TAG, "Recognized event: ${args.result.reason}")

            // Any reason other than RecognizedSpeech, such as NoMatch, is reported as an error
            // through handleNoMatch.
            when (args.result.reason) {
                ResultReason.RecognizedSpeech -> {
                    handleRecognizedSpeech(args, callback)
                }
                else -> {
                    // Handle other cases (e.g., NoMatch)
                    handleNoMatch(args, callback)
                }
            }
        }
        recognizer?.recognized?.addEventListener(recognizedHandler)

        // Handle canceled events
        canceledHandler = EventHandler { _, args ->
            LogUtils.e(TAG, "Canceled event: ${args.errorCode}, details: ${args.errorDetails}")
            // Every cancellation maps to CANCEL whatever the SDK error code; only the details text
            // reaches the callback.
            val errorCode = AssessmentErrorCode.CANCEL.code
            val errorMessage = args.errorDetails
            doErrorAction(errorCode, errorMessage, callback)
        }
        recognizer?.canceled?.addEventListener(canceledHandler)

        // Handle session stopped
        sessionStoppedHandler = EventHandler { _, _ ->
            LogUtils.i(TAG, "Session stopped.")
            // Cleanup is driven by the session ending, not by the result handlers, which only
            // report and release the stream.
            stopRecognizer()
        }
        recognizer?.sessionStopped?.addEventListener(sessionStoppedHandler)

        // The future is kept so stopRecognizer can wait for or cancel this single recognition.
        recognizeFuture = recognizer?.recognizeOnceAsync()
    }

    private fun handleRecognizedSpeech(args: SpeechRecognitionEventArgs, callback: OnAssessmentCallback) {
        val resultJson = args.result.properties.getProperty(
            PropertyId.SpeechServiceResponse_JsonResult
        )

        LogUtils.i(TAG, "Result JSON: $resultJson")

        try {
            val jsonObject = JSONObject(resultJson)
            val nBestArray = jsonObject.optJSONArray("NBest")

            // Recognized speech without any NBest entry is treated the same as a no-match.
            if (nBestArray != null && nBestArray.length() > 0) {
                // The SDK duration is in 100-nanosecond ticks, so dividing by 10,000,000 gives
                // seconds, which are then rounded. For example, 25,000,000 ticks gives 2.5, which
                // roundToInt turns into 3.
                val duration = (args.result.duration.toDouble() / 10000000).roundToInt()
                doSuccessAction(jsonObject, duration, callback)
            } else {
                handleNoMatch(args, callback)
            }
        } catch (e: Exception) {
            // The try also covers doSuccessAction, so any exception there, including one from
            // writing the WAV file, is also reported as FAILED with this message.
            LogUtils.e(TAG, "Error parsing result JSON", e)
            doErrorAction(AssessmentErrorCode.FAILED.code, "JSON parse error", callback)
        }
    }

    private fun handleNoMatch(args: SpeechRecognitionEventArgs, callback: OnAssessmentCallback) {
        val noMatchDetails = NoMatchDetails.fromResult(args.result)
        LogUtils.i(TAG, "NoMatch reason: ${noMatchDetails.reason}")
        val errorMessage = "noMatch - ${noMatchDetails.reason}"
        val errorCode = when (noMatchDetails.reason) {
            // Silence or only background noise at the start is reported as NO_VOICE, while any
            // other no-match reason becomes NO_MATCH.
            NoMatchReason.InitialSilenceTimeout, NoMatchReason.InitialBabbleTimeout -> AssessmentErrorCode.NO_VOICE.code
            else -> AssessmentErrorCode.NO_MATCH.code
        }
        doErrorAction(errorCode, errorMessage, callback)
    }

    private fun doErrorAction(errorCode: Int, errorMessage: String, callback: OnAssessmentCallback) {
        // With the future cleared, stopRecognizer has nothing to wait on once the result is known.
        recognizeFuture = null
        // The stream is closed before it is dropped below: recording ends and its time is set.
        microphoneStream?.close()
        // Read after close, because close is what sets the recording time; before that it is still
        // 0.
        val usedTime = microphoneStream?.obtainRecordTime() ?: 0L
        val recordingData = microphoneStream?.toAudioData()
        // The PCM is wrapped as a mono 16 kHz WAV. audioPath stays null when there is no recording
        // data or no cache directory.
        val audioPath = recordingData?.let { saveAudio(WavMergeUtil.pcmToWav(it, 1, MicrophoneStream.SAMPLE_RATE)) }
        // Once the stream is dropped, stopRecognizer's close step finds nothing to close.
        microphoneStream = null
        callback.onError(errorCode, errorMessage, recordingData, audioPath, usedTime)
    }

    private fun doSuccessAction(resultJson: JSONObject, serviceDuration: Int, callback: OnAssessmentCallback) {
        recognizeFuture = null

        microphoneStream?.let { stream ->
            stream.close()
            // onSuccess is only invoked when the stream returns audio data.
            stream.toAudioData()?.let { pcmData ->
                val wavData = WavMergeUtil.pcmToWav(pcmData, 1, MicrophoneStream.SAMPLE_RATE)
                val audioPath = saveAudio(wavData)
                callback.onSuccess(pcmData, audioPath, stream.obtainRecordTime(), resultJson, serviceDuration)
            }
        }

        microphoneStream = null
    }

    private fun saveAudio(data: ByteArray): String? {
        val cacheDir = EngineSDK.obtainCacheDir()
        if (cacheDir != null) {
            // The file is named after the current time in milliseconds and placed in the cache
            // directory supplied by EngineSDK.
            val destFile = File(cacheDir, "audio_spontaneous_${System.currentTimeMillis()}.wav")
            destFile.writeBytes(data)
            return destFile.absolutePath
        }
        return null
    }

    fun stopRecognizer() {
        // A second call while a cleanup is queued or running just logs and returns, so teardown
        // never runs twice at once.
        if (!isStopping.compareAndSet(false, true)) {
            LogUtils.w(TAG, "stopRecognizer: already in progress")
            return
        }

        // Cleanup runs on the executor because waiting on the future can block for up to
        // RECOGNIZE_STOP_TIMEOUT_MS, and the sessionStopped handler calls this method from an SDK
        // event.
        cleanupExecutor.execute {
            try {
                LogUtils.i(TAG, "stopRecognizer: starting cleanup on background thread")

                try {
                    // The stream is closed first because read then returns 0, which ends the audio
                    // the SDK pulls and lets recognizeOnce finish.
                    microphoneStream?.let {
                        LogUtils.i(TAG, "stopRecognizer: closing microphone stream")
                        it.close()
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error closing microphone stream", e)
                }

                recognizeFuture?.let { future ->
                    try {
                        if (!future.isDone) {
                            LogUtils.i(TAG, "stopRecognizer: waiting recognizeOnce result (timeout ${RECOGNIZE_STOP_TIMEOUT_MS}ms)")
                            // Blocks for up to 35000 ms; a result that arrives in time completes
                            // the normal path.
                            future.get(RECOGNIZE_STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            LogUtils.i(TAG, "stopRecognizer: recognizeOnce completed")
                        } else {
                            LogUtils.i(TAG, "stopRecognizer: recognizeOnce result already completed")
                        }
                    } catch (e: TimeoutException) {
                        LogUtils.e(TAG, "stopRecognizer: recognizeOnce still running, canceling it", e)
                        // On timeout the future is cancelled; a future that was already cancelled
                        // lands in the CancellationException branch instead.
                        future.cancel(true)
                    } catch (e: CancellationException) {
                        LogUtils.e(TAG, "stopRecognizer: recognizeOnce canceled", e)
                    } catch (e: Exception) {
                        LogUtils.e(TAG, "stopRecognizer: error waiting recognizeOnce result", e)
                    } finally {
                        // Cleared whatever the outcome, so no later stop waits on this future
                        // again.
                        recognizeFuture = null
                    }
                }

                try {
                    LogUtils.i(TAG, "stopRecognizer: removing event listeners")
                    // Listeners are removed before the recognizer is closed, so no event can reach
                    // the callback during teardown.
                    recognizedHandler?.let { recognizer?.recognized?.removeEventListener(it) }
                    canceledHandler?.let { recognizer?.canceled?.removeEventListener(it) }
                    sessionStoppedHandler?.let { recognizer?.sessionStopped?.removeEventListener(it) }
                    recognizedHandler = null
                    canceledHandler = null
                    sessionStoppedHandler = null
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error removing listeners", e)
                }

                try {
                    recognizer?.let {
                        LogUtils.i(TAG, "stopRecognizer: closing recognizer")
                        it.close()
                        recognizer = null
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error closing recognizer", e)
                }

                try {
                    // The config is closed after the recognizer that was built from it.
                    speechConfig?.let {
                        LogUtils.i(TAG, "stopRecognizer: closing speech config")
                        it.close()
                        speechConfig = null
                    }
                } catch (e: Exception) {
                    LogUtils.e(TAG, "stopRecognizer: error closing speech config", e)
                }

                LogUtils.i(TAG, "stopRecognizer: cleanup completed successfully")
            } finally {
                // Reset even if a step outside the inner try blocks throws, so stopRecognizer
                // never stays locked out.
                isStopping.set(false)
            }
        }
    }
}
