/*
 * Runs one continuous Azure recognition session on the microphone, while the same audio is written
 * to a WAV file in the SDK cache directory. startContinuousRecognition fetches a token off the
 * main thread, builds the config, stream and recognizer, and reports only through the callbacks it
 * is given. Pause, resume and stop reach the audio thread through the isStopped and isPaused flags
 * and pauseLock. The sessionEnded latch lets stop wait until the recognizer's session has closed
 * before anything is freed.
 */
package com.draretra.flutter.ht_translation

import android.annotation.SuppressLint
import android.text.TextUtils
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.azure.msstt.MicrophoneStream
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 连续语音识别：Azure 持续识别麦克风音频，同时把音频录成 WAV（与 PluginContinuousAssessmentWidget 相同的做法）。
 * Pausing holds back the microphone audio from the recognizer until resumed; stop ends the audio
 * first, so the last spoken segment is still recognized.
 */
class PluginSTTWidget(
    private val language: String,
    private val endSilenceTimeoutMs: String?,
) {

    companion object {
        private const val TAG = "PluginSTTWidget"
        /**
         * Each of stop's two waits is bounded by this, so stop can block its caller for up to
         * about 2 + 2 = 4 seconds.
         */
        private const val STOP_TIMEOUT_SECONDS = 2L
    }

    private var recognizer: SpeechRecognizer? = null
    private var speechConfig: SpeechConfig? = null
    private var microphoneStream: PausableStream? = null
    private var audioInput: AudioConfig? = null
    /**
     * Set before the recognizer is built, so every onResult carries this WAV path.
     */
    private var audioPath: String? = null

    /**
     * Read by the audio thread in read and by the event listeners, and written from stop and the
     * cancel listener, hence volatile.
     */
    @Volatile
    private var isStopped = false

    @Volatile
    private var isPaused = false
    private val pauseLock = Object()
    /**
     * Counted down once, by the sessionStopped event. stop waits on it only when a recognizer
     * exists.
     */
    private val sessionEnded = CountDownLatch(1)

    /**
     * onStarted answers once recognition has started, onStartFailed when it could not; onReady runs
     * when the session starts, onText with interim text, onResult with each final segment, onError
     * when the service cancels the session.
     */
    @SuppressLint("MissingPermission")
    fun startContinuousRecognition(
        onReady: (() -> Unit),
        onText: ((text: String) -> Unit),
        onResult: ((reason: String, text: String, audioPath: String?) -> Unit),
        onError: ((error: String) -> Unit),
        onStarted: (() -> Unit),
        onStartFailed: ((error: String) -> Unit),
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Logger.i(TAG, "startContinuousRecognition language:$language")
                // The endpoint lookup runs on the IO dispatcher; the rest of the setup continues
                // on Main.
                val data = withContext(Dispatchers.IO) {
                    TranslateControl.obtainAzureEndPoint()
                }
                if (data == null || TextUtils.isEmpty(data.token) || TextUtils.isEmpty(data.region)) {
                    Logger.e(TAG, "startContinuousRecognition error: azure config is null")
                    onStartFailed("request azure token failure")
                    return@launch
                }
                // stop may have run during the lookup. A later stop would then return at once, so
                // nothing would end a session started here.
                if (isStopped) {
                    onStartFailed("stopped before start")
                    return@launch
                }

                speechConfig = SpeechConfig.fromAuthorizationToken(data.token, data.region).apply {
                    setSpeechRecognitionLanguage(language)
                    if (endSilenceTimeoutMs != null) {
                        setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, endSilenceTimeoutMs)
                    }
                    // A silence of 800 ms ends the current segment and produces an onResult.
                    // endSilenceTimeoutMs is only set when given.
                    setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "800")
                    val logPath = EngineSDK.obtainMsSpeechLogPath()
                    if (!logPath.isNullOrEmpty()) {
                        setProperty(PropertyId.Speech_LogFilename, logPath)
                    }
                }

                val audioFile = buildAudioFile()
                audioPath = audioFile.absolutePath
                // PausableStream wraps the microphone, so the pause and stop flags govern what the
                // recognizer reads.
                microphoneStream = PausableStream(MicrophoneStream(WavFileOutputStream(audioFile)))
                audioInput = AudioConfig.fromStreamInput(microphoneStream)

                recognizer = SpeechRecognizer(speechConfig, audioInput).apply {
                    sessionStarted.addEventListener { _, _ ->
                        Logger.i(TAG, "onSessionStarted")
                        onReady.invoke()
                    }
                    // Releases stop's bounded wait on sessionEnded.
                    sessionStopped.addEventListener { _, _ ->
                        sessionEnded.countDown()
                    }
                    recognizing.addEventListener { _, event ->
                        event.result?.text?.let { onText.invoke(it) }
                    }
                    recognized.addEventListener { _, event ->
                        event.result?.let { result ->
                            Logger.i(TAG, "onRecognized reason:${result.reason.name} textLength:${result.text.length}")
                            onResult.invoke(result.reason.name, result.text, audioPath)
                        }
                    }
                    canceled.addEventListener { _, event ->
                        Logger.i(TAG, "onCancel reason:${event.reason.name}")
                        // A cancel after stop is the end of the audio that stop asked for.
                        if (!isStopped) {
                            // Set first, so a later stop returns at once and the next read reports
                            // the end of the stream.
                            isStopped = true
                            closeResources()
                            onError("onCancel: ${event.reason.name}")
                        }
                    }
                }
                // get() blocks until recognition has started, which is why it runs on IO.
                // onStarted is called only after it returns.
                withContext(Dispatchers.IO) {
                    recognizer?.startContinuousRecognitionAsync()?.get()
                }
                onStarted.invoke()
            } catch (e: Exception) {
                Logger.i(TAG, "startContinuousRecognition error:${e.message}")
                // Also reached when buildAudioFile finds no cache dir. A later stop then finds no
                // recognizer, so it skips both waits.
                closeResources()
                onStartFailed("startContinuousRecognition error:${e.message}")
            }
        }
    }

    fun pauseContinuousRecognition() {
        Logger.i(TAG, "pauseContinuousRecognition")
        isPaused = true
    }

    fun resumeContinuousRecognition() {
        Logger.i(TAG, "resumeContinuousRecognition")
        // The flag changes under the lock, so a reader cannot check it and then miss this notify
        // before it waits.
        synchronized(pauseLock) {
            isPaused = false
            pauseLock.notifyAll()
        }
    }

    /**
     * Ends the audio, waits (bounded) for recognition to stop, then frees everything. The WAV stays
     * at the path the results carried. Repeated calls do nothing.
     */
    fun stop() {
        if (isStopped) return
        isStopped = true
        Logger.i(TAG, "stop")
        // Wakes a reader parked by pause, so it sees isStopped and returns 0, which ends the
        // stream.
        synchronized(pauseLock) {
            pauseLock.notifyAll()
        }
        // The stream now ends: the recognizer still finishes the segment in flight, then its
        // session stops (and closes the microphone).
        if (recognizer != null && !sessionEnded.await(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            Logger.i(TAG, "stop session end timeout")
        }
        // Any timeout or failure here is only logged, so closeResources still runs.
        try {
            recognizer?.stopContinuousRecognitionAsync()?.get(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (e: Exception) {
            Logger.i(TAG, "stop async error:${e.message}")
        }
        closeResources()
    }

    private fun closeResources() {
        try {
            speechConfig?.close()
            audioInput?.close()
            recognizer?.close()
            microphoneStream?.close()
        } catch (e: Exception) {
            Logger.i(TAG, "closeResources error:${e.message}")
        } finally {
            speechConfig = null
            recognizer = null
            audioInput = null
            microphoneStream = null
        }
    }

    private fun buildAudioFile(): File {
        // The exception reaches start's catch, which reports it through onStartFailed.
        val cacheDir = EngineSDK.obtainCacheDir() ?: throw IllegalStateException("no cache dir, sdk not initialised")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return File(cacheDir, "continuous_recognition_${System.currentTimeMillis()}.wav")
    }

    /**
     * Reads the microphone, waiting while paused; ends (0 bytes) once stopped. Closes it once,
     * however often it is closed (by the SDK at the session's end, by closeResources).
     */
    private inner class PausableStream(private val source: MicrophoneStream) : PullAudioInputStreamCallback() {
        private val closed = AtomicBoolean(false)

        override fun read(bytes: ByteArray): Int {
            synchronized(pauseLock) {
                // It loops rather than waiting once, so a spurious wake-up keeps the reader
                // blocked while still paused.
                while (isPaused && !isStopped) {
                    pauseLock.wait()
                }
            }
            // Returning 0 tells the Speech SDK that the stream has ended. After stop, no more
            // audio is read from the microphone.
            return if (isStopped) 0 else source.read(bytes)
        }

        override fun close() {
            // Only the first close reaches the microphone, though both the SDK and closeResources
            // may close this stream.
            if (closed.compareAndSet(false, true)) {
                source.close()
            }
        }
    }
}
