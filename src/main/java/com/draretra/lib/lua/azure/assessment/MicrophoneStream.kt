/*
 * Captures 16 kHz, 16-bit mono PCM from the device microphone and feeds it to the Speech SDK as a
 * pull stream, while keeping a copy of every byte read. Recording starts as soon as the object is
 * constructed, and the SDK then pulls audio through read. close stops and releases the recorder
 * and fixes the elapsed recording time. After that, toAudioData returns the buffered PCM and
 * obtainRecordTime returns the duration in milliseconds.
 */
package com.draretra.lib.lua.azure.assessment

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.microsoft.cognitiveservices.speech.audio.PullAudioInputStreamCallback
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

@SuppressLint("MissingPermission")
class MicrophoneStream : PullAudioInputStreamCallback() {
    private var recorder: AudioRecord? = null
    var firstFrameCallback: (() -> Unit)? = null
    /**
     * Starts as true; getAndSet flips it on the first read, so firstFrameCallback fires at most
     * once even if reads come from several threads.
     */
    private val firstFrameState = AtomicBoolean(true)
    private var recordOutputStream : ByteArrayOutputStream? = null
    private val isClosed = AtomicBoolean(false)
    private var startRecordTS : Long = 0
    private var recordingTime : Long = 0

    companion object{
        const val SAMPLE_RATE = 16000
    }

    init {
        this.initMic()
    }

    override fun read(bytes: ByteArray): Int {
        if (recorder == null) return 0
        if (isClosed.get()) return 0
        if (firstFrameState.getAndSet(false)) {
            firstFrameCallback?.invoke()
        }
        // AudioRecord returns negative error codes on failure; those bytes are not buffered and
        // the SDK is given 0 instead.
        val ret = recorder?.read(bytes, 0, bytes.size) ?: 0
        if(ret > 0) recordOutputStream?.write(bytes, 0, ret)
        return if (ret > 0) ret else 0
    }

    override fun close() {
        // Only the first caller gets past compareAndSet and stops the recorder, so recordingTime
        // is fixed once and is not moved by later close calls.
        if (!isClosed.compareAndSet(false, true)) return
        recordingTime = System.currentTimeMillis() - startRecordTS
        recorder?.let {
            try {
                if (it.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    it.stop()
                }
            } catch (e: Exception) {
                // ignore exceptions on call stop()
            } finally {
                it.release()
            }
        }
        recorder = null
    }

    /**
     * The buffer holds raw PCM at 32000 bytes per second (16000 samples of 2 bytes). Closing a
     * ByteArrayOutputStream has no effect, so a second call still returns the same bytes.
     */
    fun toAudioData(): ByteArray?{
        recordOutputStream?.let {
            val byteArray = it.toByteArray()
            it.flush()
            it.close()
            return byteArray
        }

        return null
    }

    fun obtainRecordTime(): Long = recordingTime

    private fun initMic(){
        recordOutputStream = ByteArrayOutputStream()
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        recorder = AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
            .setAudioFormat(format)
            .build().apply {
                startRecording()
            }
        startRecordTS = System.currentTimeMillis()
    }
}
