/*
 * Feeds the speech SDK raw 16 kHz, 16-bit mono PCM from the plain microphone source, logging the
 * recorder state as it goes. The recorder is built with the device's minimum buffer size and
 * starts recording in init. read hands back whatever AudioRecord delivers, and close releases it.
 */
package com.draretra.lib.lua.azure.msstt

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.draretra.lib.lua.utils.Logger
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback

class MicrophoneStreamStt() : PullAudioInputStreamCallback() {

    private var recorder: AudioRecord? = null


    companion object {
        const val SAMPLE_RATE: Int = 16000
        const val BIT_PER_SAMPLE = 16.toShort()
    }


    init {

        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        recorder = AudioRecord.Builder()
            .setAudioFormat(format)
            .setAudioSource(MediaRecorder.AudioSource.MIC)
            .setBufferSizeInBytes(
                AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT
                )
            )
            .build()


        recorder!!.startRecording()

        Logger.i("MicrophoneStreamStt", "after start state:${recorder!!.state}")
    }

    override fun read(bytes: ByteArray): Int {
        // After close this returns -1, whereas MicrophoneStream returns 0.
        if (recorder == null) {
            return -1
        }
        Logger.i("MicrophoneStreamStt", "read state:${recorder!!.state}")
        // The byte count or a negative AudioRecord error code is returned as-is, with nothing
        // copied elsewhere.
        return recorder!!.read(bytes, 0, bytes.size)
    }

    override fun close() {
        Logger.i("MicrophoneStreamStt", "close")
        recorder?.release()
        recorder = null
    }
}
