/*
 * Stand-in for the device's microphone (test scope): Robolectric's AudioRecord reads from this source.
 * It plays a WAV file's PCM (16 kHz mono 16-bit expected), then the silence of a quiet room, and like a
 * real microphone it hands out audio no faster than it would be recorded. A device has one microphone:
 * every AudioRecord reads on from where the audio has got to.
 */
package com.draretra.backend

import java.io.File
import org.robolectric.shadows.ShadowAudioRecord

class WavMicrophone(pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {

    private val audio = pcm
    private var position = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val size = sizeInBytes and 1.inv()
        synchronized(this) {
            val played = minOf(size, maxOf(0, audio.size - position))
            System.arraycopy(audio, position, audioData, offsetInBytes, played)
            audioData.fill(0, offsetInBytes + played, offsetInBytes + size)
            position += played
        }
        // 32 bytes of 16 kHz 16-bit mono audio take one millisecond to record.
        Thread.sleep(size / BYTES_PER_MS.toLong())
        return size
    }

    companion object {
        private const val BYTES_PER_MS = 32

        /** From now on the microphone plays [wav] (or silence when null) once, to every AudioRecord. */
        fun install(wav: File?) {
            val pcm = wav?.readBytes()?.let { it.copyOfRange(dataOffset(it), it.size) } ?: ByteArray(0)
            val microphone = WavMicrophone(pcm)
            ShadowAudioRecord.setSourceProvider { microphone }
        }

        /** Start of the "data" chunk's samples, walking the RIFF chunks; 0 for headerless PCM. */
        private fun dataOffset(bytes: ByteArray): Int {
            if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF") return 0
            var at = 12
            while (at + 8 <= bytes.size) {
                val size = (bytes[at + 4].toInt() and 0xFF) or ((bytes[at + 5].toInt() and 0xFF) shl 8) or
                    ((bytes[at + 6].toInt() and 0xFF) shl 16) or ((bytes[at + 7].toInt() and 0xFF) shl 24)
                if (String(bytes, at, 4) == "data") return at + 8
                at += 8 + size
            }
            return bytes.size
        }
    }
}
