/*
 * Supplies the speech SDK with 16 kHz, 16-bit mono PCM pulled from the device microphone, copying
 * each chunk into an optional output stream. Recording starts during construction, so audio is
 * captured from that moment. The SDK then calls read repeatedly and finally close, which releases
 * the recorder and flushes and closes the output stream.
 */
package com.draretra.lib.lua.azure.msstt

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.OutputStream

/**
 * Microphone stream helper class.
 */
class MicrophoneStream(private val outputStream: OutputStream? = null) :
    PullAudioInputStreamCallback() {

    private var recorder: AudioRecord? = null

    private var format: AudioStreamFormat = AudioStreamFormat.getWaveFormatPCM(
        SAMPLE_RATE.toLong(),
        MicrophoneStreamStt.BIT_PER_SAMPLE,
        AUDIO_CHANNELS.toShort()
    )

    companion object {
        const val SAMPLE_RATE: Int = 16000
        private const val AUDIO_CHANNELS = 1
    }

    init {
        initMic()
    }

    @SuppressLint("MissingPermission")
    fun ready() = recorder != null && recorder?.state == AudioRecord.STATE_INITIALIZED


    @SuppressLint("MissingPermission")
    private fun initMic() {
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        recorder = AudioRecord.Builder()
            .setAudioFormat(format)
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .build()
        recorder!!.startRecording()
    }

    override fun read(bytes: ByteArray): Int {
        // After close the recorder is null, so read reports 0 bytes.
        val recorder = recorder ?: return 0
        val ret = recorder.read(bytes, 0, bytes.size)
        // Only positive counts are copied to the output; negative AudioRecord error codes are
        // passed back unchanged.
        if (ret > 0) {
            outputStream?.write(bytes, 0, ret)
        }
        return ret
    }

    override fun close() {
        recorder?.release()
        recorder = null

        outputStream?.flush()
        outputStream?.close()
    }
}
