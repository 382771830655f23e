/*
 * Runs one Azure speech recognition over live microphone audio, using a token and region fetched
 * from TranslateControl, and can append the captured PCM to a file. request builds the config, the
 * MicrophoneStream-backed audio input and the recognizer, wires its events to the caller's
 * callbacks, then starts recognition. Partial text goes straight to onRecognizing, while final
 * text goes only to the receiver that stop registers, before or after it comes. The recognizer,
 * config and audio input are shared fields that release closes and clears on no-match, errors,
 * most cancellations and session stop.
 */
package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.CancellationReason
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechRecognizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.io.FileOutputStream
import java.util.UUID

class MicroSoftSpeechWithMicPhoneTask(private val language: String) {

    companion object {
        private const val TAG = "MicroSoftSpeechTask"
    }

    private var speechConfig: SpeechConfig? = null
    private var recognizer: SpeechRecognizer? = null
    private var audioInput: AudioConfig? = null
    /**
     * Random id made once per instance; it appears only in the final-result log line.
     */
    private val uuid = UUID.randomUUID().toString()
    private var voicePath: String? = null
    /**
     * Set by stop; a final text that comes while this is still null waits in finalText for it.
     */
    private var onResult: ((String, String?) -> Unit)? = null
    private var finalText: String? = null

    private var pushStream: MicrophoneStream? = null

    fun request(
        path: String?, onStart: () -> Unit, onRecognizing: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        Logger.i(TAG, "request")
        // With no endpoint nothing is built and no callback fires; only a warning is logged.
        val config = TranslateControl.obtainAzureEndPoint()
        if (config != null) {
            voicePath = path
            speechConfig = SpeechConfig.fromAuthorizationToken(config.token, config.region)
            speechConfig?.setSpeechRecognitionLanguage(language)
            // Microphone audio is also appended to the given file when a path is set
            val output = if (path.isNullOrEmpty()) null else FileOutputStream(path, true)
            // The file is opened in append mode, so repeated requests with the same path add to it
            // rather than overwrite it, and MicrophoneStream begins recording as soon as it is
            // constructed.
            pushStream = MicrophoneStream(output)
            audioInput = AudioConfig.fromStreamInput(pushStream)

            recognizer = SpeechRecognizer(speechConfig, audioInput)

            recognizer?.recognizing?.addEventListener { s, e ->
                Logger.i(TAG, "onRecognizing text:${e.result?.text}")
                e.result?.text?.let {
                    onRecognizing(it)
                }
            }
            recognizer?.recognized?.addEventListener { s, e ->
                Logger.i(TAG, "onRecognized reason:${e.result.reason.name}")
                // Only RecognizedSpeech delivers text; NoMatch and every other reason tear the
                // recognizer down before reporting through onError.
                when (e.result.reason) {
                    ResultReason.RecognizedSpeech -> {
                        val text = e.result.text
                        Logger.d(
                            TAG,
                            "recognized Final result received: text = $text  resultId = $uuid"
                        )
                        synchronized(this) { finalText = text; onResult }?.invoke(text, voicePath)
                    }

                    ResultReason.NoMatch -> {
                        release()
                        onError("Speech could not be recognized. no match ")
                    }

                    else -> {
                        release()
                        onError("error:${e.result.reason.name}")
                    }
                }
            }

            recognizer?.canceled?.addEventListener { s, e ->
                Logger.i(TAG, "onCancel reason:${e.reason.name}")
                // A cancellation caused by the input reaching its end is not released here; any
                // other reason releases at once.
                if (e.reason != CancellationReason.EndOfStream) {
                    release()
                }
            }
            recognizer?.sessionStarted?.addEventListener { s, e ->
                onStart()
            }
            recognizer?.sessionStopped?.addEventListener { s, e ->
                release()
            }

            // Recognizes a single utterance, with the SDK pulling audio through
            // MicrophoneStream.read.
            recognizer?.recognizeOnceAsync()
        }else{
            Logger.w(TAG, "request obtain config failure")
        }
    }

    /**
     * Registers the final-result receiver (handing it a final text that came first) and closes
     * the microphone stream if one is held, which ends the recording.
     */
    fun stop(onResult: (String, String?) -> Unit) {
        synchronized(this) { this.onResult = onResult; finalText }?.let { onResult(it, voicePath) }
        pushStream?.close()
        pushStream = null
    }

    /**
     * Clearing the fields after closing means later calls from other event handlers find null and
     * skip every close.
     */
    private fun release() {
        recognizer?.close()
        speechConfig?.close()
        audioInput?.close()
        recognizer = null
        speechConfig = null
        audioInput = null
    }


}
