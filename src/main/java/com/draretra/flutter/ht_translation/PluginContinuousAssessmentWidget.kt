/*
 * Runs one continuous Azure Speech recognition session with pronunciation assessment and gathers
 * the per-segment scores into a single result. startContinuousAssessment fetches a token and
 * region off the main thread, builds the speech config and recognizer, and wires its events. Each
 * final segment goes through collectAssessment, which keeps the raw JSON, adds to running score
 * sums and counts, and opens a one-shot latch. stop ends the audio input, may wait on that latch,
 * stops the recognizer, builds the payload from the collected state and closes everything. The
 * isStopped flag is shared by stop and the canceled event so that only the first of them shuts the
 * session down; the latch and lists are never reset, so each instance serves one session.
 */
package com.draretra.flutter.ht_translation

import android.annotation.SuppressLint
import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.azure.msstt.MicrophoneStream
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.OutputFormat
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGradingSystem
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentGranularity
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * endSilenceTimeoutMs is passed to the SDK as a string property; when null, the SDK's own
 * end-silence default stays in effect.
 */
class PluginContinuousAssessmentWidget(
    private val language : String,
    private val endSilenceTimeoutMs: String?,
    private val serviceScenario: String,
    private val cacheDir: File
) {

    companion object {
        private const val TAG = "PluginContinuousAssessmentWidget"
        /**
         * Upper bound on how long stop waits for stopContinuousRecognitionAsync before carrying
         * on.
         */
        private const val STOP_TIMEOUT_SECONDS = 2L
        /**
         * Upper bound on how long stop blocks its calling thread waiting for the first scored
         * segment.
         */
        private const val FINAL_ASSESSMENT_WAIT_SECONDS = 8L
        /**
         * Logged JSON is cut to this many characters after whitespace is collapsed.
         */
        private const val MAX_LOG_JSON_LENGTH = 1800
    }

    /**
     * Overwritten by every recognizing event; used as the transcript when no final segment has
     * text, and as the signal that a final result may still be pending.
     */
    private var latestInterimText: String = ""
    private val recognizedSegments = mutableListOf<String>()
    /**
     * Holds every parsed final result, including ones without a PronunciationAssessment block,
     * which is what lets assessmentStatus report "no_scores".
     */
    private val rawAssessments = mutableListOf<JSONObject>()
    /**
     * Count of one: it opens the first time a segment yields at least one score and cannot be
     * re-armed.
     */
    private val finalAssessmentLatch = CountDownLatch(1)

    private var recognizer: SpeechRecognizer? = null

    /**
     * Set by whichever of stop or the canceled listener runs first; the other then skips shutdown.
     */
    private val isStopped = AtomicBoolean(false)
    private var microphoneStream: MicrophoneStream? = null
    private var audioInput: AudioConfig? = null // built from microphoneStream
    private var audioOutput: WavFileOutputStream? = null
    private var audioPath: String? = null
    private var startTime: Long = 0
    private var speechConfig: SpeechConfig? = null

    /**
     * Per-key running totals for averaging, so two segments with AccuracyScore 80 and 90 leave a
     * sum of 170 and a count of 2.
     */
    private val scoreSums = mutableMapOf<String, Double>()
    private val scoreCounts = mutableMapOf<String, Int>()

    /**
     * Returns at once; the work runs in a Main-dispatcher coroutine, and the six callbacks report
     * start, interim text, final segments, cancellation, and whether the start was issued.
     */
    @SuppressLint("MissingPermission")
    fun startContinuousAssessment(
        onStart: (() -> Unit),
        onRecognizing: ((text: String) -> Unit),
        onRecognized: ((reason: String, text: String, audioPath: String?) -> Unit),
        onError: ((error: String) -> Unit),
        onSuccess: (() -> Unit),
        onFailure: ((error: String) -> Unit)
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                Logger.i(TAG, "startContinuousAssessment scenario:$serviceScenario")
                // Set before the endpoint fetch, so durationMs also covers the network wait.
                startTime = System.currentTimeMillis()

                val data = withContext(Dispatchers.IO) {
                    TranslateControl.obtainAzureEndPoint()
                }
                // stop() may have come while the endpoint was fetched: then nothing is started.
                if (isStopped.get()) {
                    onFailure("startContinuousAssessment stopped")
                    return@launch
                }
                // A missing token or region fails the start without creating any SDK object.
                if (data == null || TextUtils.isEmpty(data.token) || TextUtils.isEmpty(data.region)) {
                    Logger.e(TAG, "startContinuousAssessment error: azure config is null")
                    onFailure("request lua config failure")
                    return@launch
                }

                speechConfig = SpeechConfig.fromAuthorizationToken(data.token, data.region).apply {
                    setSpeechRecognitionLanguage(language)
                    setOutputFormat(OutputFormat.Detailed)
                    if (endSilenceTimeoutMs != null) {
                        setProperty(PropertyId.SpeechServiceConnection_EndSilenceTimeoutMs, endSilenceTimeoutMs)
                    }
                    setProperty(PropertyId.SpeechServiceConnection_InitialSilenceTimeoutMs, "30000")
                    // Segments close after 800 ms of silence, which controls how many recognized
                    // events and score sets a long utterance yields.
                    setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, "800")
                    setProperty(PropertyId.Speech_LogFilename, File(cacheDir, "ms_speech_log.log").absolutePath)
                }

                // The WAV file gets a fresh timestamped name per session; its stream is handed to
                // MicrophoneStream, which is then wrapped as the recognizer's audio input.
                val audioFile = buildAudioFile()
                audioPath = audioFile.absolutePath
                audioOutput = WavFileOutputStream(audioFile)
                microphoneStream = MicrophoneStream(audioOutput!!)
                audioInput = AudioConfig.fromStreamInput(microphoneStream)

                recognizer = SpeechRecognizer(speechConfig, audioInput)
                recognizer?.apply {
                    // Scores on a hundred-point scale at phoneme granularity, so each word carries
                    // a Phonemes array that buildAssessmentMap flattens; prosody assessment adds
                    // ProsodyScore.
                    val pronunciationConfig = PronunciationAssessmentConfig(
                        "",
                        PronunciationAssessmentGradingSystem.HundredMark,
                        PronunciationAssessmentGranularity.Phoneme,
                        false
                    )
                    pronunciationConfig.enableProsodyAssessment()
                    // Must be applied before recognition starts for the results to carry
                    // assessment JSON.
                    pronunciationConfig.applyTo(this)

                    sessionStarted.addEventListener { _, _ ->
                        Logger.i(TAG, "onSessionStarted")
                        onStart.invoke()
                    }

                    recognizing.addEventListener { _, event ->
                        event.result?.text?.let { recognizedText ->
                            latestInterimText = recognizedText
                            onRecognizing.invoke(recognizedText)
                        }
                    }

                    // Only RecognizedSpeech results feed the transcript and scores; other reasons
                    // such as no-match are still forwarded to onRecognized with their text.
                    recognized.addEventListener { _, event ->
                        event.result?.let { result ->
                            val reason = result.reason.name
                            val text = result.text
                            Logger.i(TAG, "onRecognized reason:$reason textLength:${text.length}")
                            if (result.reason == ResultReason.RecognizedSpeech) {
                                if (text.isNotBlank()) {
                                    recognizedSegments.add(text)
                                }
                                collectAssessment(result.properties.getProperty(PropertyId.SpeechServiceResponse_JsonResult))
                            }
                            // Every segment reports the same audioPath, since one file covers the
                            // whole session.
                            onRecognized.invoke(reason, text, audioPath)
                        }
                    }

                    canceled.addEventListener { _, event ->
                        Logger.i(TAG, "onCancel reason:${event.reason.name}")
                        // Guards against reporting the error twice; a later stop() then skips
                        // shutdown and returns the payload, deleting the audio when asked.
                        if (isStopped.compareAndSet(false, true)) {
                            closeResources()
                            onError("onCancel: ${event.reason.name}")
                        }
                    }

                    // Not awaited: onSuccess only means the start was issued, and later failures
                    // arrive through the canceled listener.
                    startContinuousRecognitionAsync()
                }
                onSuccess.invoke()

            } catch (e: Exception) {
                // Any exception during setup goes to onFailure rather than onError, which is
                // reserved for cancellation.
                Logger.i(TAG, "startContinuousAssessment error:${e.message}")
                onFailure("startContinuousAssessment error:${e.message}")
            }
        }
    }

    /**
     * Called on the caller's thread and may block for up to the wait and stop timeouts combined.
     * The input is ended first, then the caller waits for scores, then the recognizer is stopped,
     * then the payload is built, and only after that are resources closed, because the payload
     * reads state that closing does not clear.
     */
    fun stop(reason: String = "stop", discardResult: Boolean = false): Map<String, Any?> {
        if (!isStopped.compareAndSet(false, true)) {
            // Already stopped, by an earlier stop or a cancellation: no shutdown is repeated, and
            // the payload is built from whatever was collected.
            return buildFinalPayload(reason).also { if (discardResult) audioPath?.let { File(it).delete() } }
        }

        Logger.i(TAG, "stopContinuousAssessment start reason:$reason")
        // Ending the audio input before waiting gives the recognizer the rest of the stream, so
        // the last segment can be finalized and scored.
        closeMicrophoneStreamForEof()
        waitForFinalAssessmentIfNeeded()

        try {
            // A timeout or failure here is only logged; the payload is still built and resources
            // still closed.
            recognizer?.stopContinuousRecognitionAsync()
                ?.get(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            Logger.i(TAG, "stopContinuousAssessment azureStopped")
        } catch (e: Exception) {
            Logger.i(TAG, "stopContinuousAssessment async error:${e.message}")
        }

        val payload = buildFinalPayload(reason)
        Logger.i(
            TAG,
            "stopContinuousAssessment payload transcriptLength:${(payload["finalTranscript"] as? String)?.length ?: 0} assessmentStatus:${payload["assessmentStatus"]} scoreKeys:${buildAggregateScores().keys}"
        )
        closeResources()

        // The file is deleted after the payload is built, so the returned audioPath then names a
        // file that no longer exists.
        if (discardResult) {
            audioPath?.let { File(it).delete() }
        }

        return payload
    }

    /**
     * Nulls both references so that the later closeResources does not close the microphone stream
     * a second time.
     */
    private fun closeMicrophoneStreamForEof() {
        try {
            microphoneStream?.close()
        } catch (e: Exception) {
            Logger.i(TAG, "closeMicrophoneStreamForEof error:${e.message}")
        } finally {
            microphoneStream = null
            audioOutput = null
        }
    }

    /**
     * All fields are nulled in finally even if a close throws, so later calls see nothing to
     * close.
     */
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
            audioOutput = null
        }
    }

    private fun buildAudioFile(): File {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        return File(cacheDir, "continuous_assessment_${System.currentTimeMillis()}.wav")
    }

    /**
     * Blank input is skipped; input that fails to parse is logged, and the collected state is left
     * unchanged.
     */
    private fun collectAssessment(rawJson: String?) {
        if (rawJson.isNullOrBlank()) {
            Logger.i(TAG, "collectAssessment rawJson empty")
            return
        }
        try {
            Logger.i(TAG, "collectAssessment rawJson:${safeLogJson(rawJson)}")
            val root = JSONObject(rawJson)
            rawAssessments.add(root)
            // Only the first NBest entry is read for scores, matching what buildAssessmentMap
            // reads for words.
            val nBest = root.optJSONArray("NBest")
            val best = nBest?.optJSONObject(0)
            val pron = best?.optJSONObject("PronunciationAssessment")
            if (pron == null) {
                Logger.i(TAG, "collectAssessment no PronunciationAssessment")
                return
            }

            val snapshot = mutableMapOf<String, Double>()
            listOf(
                "AccuracyScore",
                "FluencyScore",
                "ProsodyScore",
                "PronScore",
                "CompletenessScore"
            ).forEach { key ->
                if (pron.has(key)) {
                    val value = pron.optDouble(key)
                    // Sum and count for a key are always updated together, which
                    // buildAggregateScores relies on when dividing.
                    scoreSums[key] = (scoreSums[key] ?: 0.0) + value
                    scoreCounts[key] = (scoreCounts[key] ?: 0) + 1
                    snapshot[key] = value
                }
            }

            val wordCount = best?.optJSONArray("Words")?.length() ?: 0
            Logger.i(TAG, "collectAssessment scores:$snapshot words:$wordCount")
            // A segment with an assessment block but none of the five keys does not open the
            // latch.
            if (snapshot.isNotEmpty()) {
                finalAssessmentLatch.countDown()
            }
        } catch (e: Exception) {
            Logger.i(TAG, "collectAssessment parse error:${e.message} raw:${safeLogJson(rawJson)}")
        }
    }

    /**
     * "empty" means no final result was parsed, "no_scores" means results arrived without any
     * score, and otherwise "success".
     */
    private fun assessmentStatus(): String {
        return when {
            rawAssessments.isEmpty() -> "empty"
            scoreCounts.isEmpty() -> "no_scores"
            else -> "success"
        }
    }

    private fun safeLogJson(rawJson: String): String {
        // Runs of whitespace become one space before truncation, so pretty-printed JSON takes less
        // of the limit.
        val compact = rawJson.replace("\\s+".toRegex(), " ")
        return if (compact.length > MAX_LOG_JSON_LENGTH) {
            compact.substring(0, MAX_LOG_JSON_LENGTH) + "...(truncated ${compact.length})"
        } else {
            compact
        }
    }

    private fun buildFinalPayload(reason: String): Map<String, Any?> {
        // durationMs is 0 if start never ran; otherwise it is measured up to the moment the
        // payload is built, not to the last audio.
        val durationMs = if (startTime > 0L) System.currentTimeMillis() - startTime else 0L
        return mapOf(
            "finalTranscript" to recognizedSegments.joinToString(" ").trim().ifEmpty {
                latestInterimText.trim()
            },
            "audioPath" to audioPath,
            "durationMs" to durationMs,
            "assessmentStatus" to assessmentStatus(),
            "assessment" to buildAssessmentMap(),
            "reason" to reason
        )
    }

    /**
     * Returns null when no final result was parsed; otherwise it flattens words and phonemes from
     * every segment in arrival order into two arrays.
     */
    private fun buildAssessmentMap(): Map<String, Any?>? {
        if (rawAssessments.isEmpty()) return null

        val words = JSONArray()
        val phonemes = JSONArray()
        rawAssessments.forEach { raw ->
            val firstBest = raw.optJSONArray("NBest")?.optJSONObject(0)
            val rawWords = firstBest?.optJSONArray("Words") ?: return@forEach
            for (i in 0 until rawWords.length()) {
                val word = rawWords.optJSONObject(i) ?: continue
                words.put(toCompactAssessmentWord(word))
                val rawPhonemes = word.optJSONArray("Phonemes") ?: continue
                for (j in 0 until rawPhonemes.length()) {
                    val phoneme = rawPhonemes.optJSONObject(j) ?: continue
                    phonemes.put(toCompactAssessmentPhoneme(phoneme))
                }
            }
        }

        // The Gson round trip turns the org.json arrays into plain lists of maps, with numbers
        // read as Double, so the payload holds only standard collection types.
        val gson = GsonBuilder().create()
        val scores = buildAggregateScores()
        val nBest = listOf(
            mapOf(
                "PronunciationAssessment" to scores,
                "Words" to gson.fromJson(words.toString(), List::class.java)
            )
        )
        // The averaged scores appear three times, as top-level keys, under PronunciationAssessment
        // and inside the single NBest entry.
        return LinkedHashMap<String, Any?>().apply {
            putAll(scores)
            put("NBest", nBest)
            put("PronunciationAssessment", scores)
            put("Words", gson.fromJson(words.toString(), List::class.java))
            put("Phonemes", gson.fromJson(phonemes.toString(), List::class.java))
            put("segmentCount", rawAssessments.size)
        }
    }

    /**
     * Keeps only the text, timing and score fields of a word; a key missing from the input is left
     * out rather than written as null.
     */
    private fun toCompactAssessmentWord(word: JSONObject): JSONObject {
        return JSONObject().apply {
            put("Word", word.optString("Word"))
            if (word.has("Offset")) put("Offset", word.opt("Offset"))
            if (word.has("Duration")) put("Duration", word.opt("Duration"))
            word.optJSONObject("PronunciationAssessment")?.let { pron ->
                put("PronunciationAssessment", toCompactAssessmentScores(pron))
            }
        }
    }

    private fun toCompactAssessmentPhoneme(phoneme: JSONObject): JSONObject {
        return JSONObject().apply {
            put("Phoneme", phoneme.optString("Phoneme"))
            if (phoneme.has("Offset")) put("Offset", phoneme.opt("Offset"))
            if (phoneme.has("Duration")) put("Duration", phoneme.opt("Duration"))
            phoneme.optJSONObject("PronunciationAssessment")?.let { pron ->
                put("PronunciationAssessment", toCompactAssessmentScores(pron))
            }
        }
    }

    /**
     * Besides the five scores, ErrorType is carried through for words and phonemes, and values are
     * copied as they appear.
     */
    private fun toCompactAssessmentScores(scores: JSONObject): JSONObject {
        return JSONObject().apply {
            listOf(
                "AccuracyScore",
                "FluencyScore",
                "ProsodyScore",
                "PronScore",
                "CompletenessScore",
                "ErrorType"
            ).forEach { key ->
                if (scores.has(key)) put(key, scores.opt(key))
            }
        }
    }

    /**
     * Averages each key across the segments that reported it, so AccuracyScore sums of 170 over 2
     * segments give 85.0.
     */
    private fun buildAggregateScores(): Map<String, Double> {
        val scores = mutableMapOf<String, Double>()
        scoreSums.forEach { (key, sum) ->
            val count = scoreCounts[key] ?: 0
            scores[key] = if (count > 0) sum / count else sum
        }
        return scores
    }

    // Gives the last recognized segment time to deliver its scores when only interim text has arrived.
    private fun waitForFinalAssessmentIfNeeded() {
        // The wait happens only when no score has arrived yet but interim text shows that speech
        // was heard.
        if (scoreCounts.isNotEmpty() || latestInterimText.isBlank()) return

        try {
            // Returns false on timeout, which is only logged; stop then continues with whatever
            // was collected.
            val completed = finalAssessmentLatch.await(FINAL_ASSESSMENT_WAIT_SECONDS, TimeUnit.SECONDS)
            Logger.i(
                TAG,
                "stopContinuousAssessment finalAssessmentWait completed:$completed recognized:${recognizedSegments.size} interimLength:${latestInterimText.length} scoreKeys:${scoreCounts.keys}"
            )
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller's thread can still see the interruption.
            Thread.currentThread().interrupt()
        }
    }
}
