/*
 * Streams raw PCM bytes into a file laid out as a 16 kHz mono 16-bit WAV. Construction truncates
 * the file and writes a 44-byte header with zero lengths. Each write appends after the header and
 * adds to the byte count. Close seeks back, rewrites the header with the counted length and then
 * closes the file, so the lengths are correct only after close.
 */
package com.draretra.flutter.ht_translation

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile

/**
 * OutputStream that writes WAV format directly to file.
 * Handles WAV header updates when stream closes.
 */
internal class WavFileOutputStream(
    file: File,
) : OutputStream() {

    companion object {
        /**
         * Header bytes after the RIFF size field, apart from the data: the WAVE tag is 4, the fmt
         * chunk header 8 and its body 16, and the data chunk header 8.
         */
        private const val RIFF_HEADER_EXTRA_BYTES = 36
        private const val PCM_AUDIO_FORMAT = 1
        private const val PCM_FORMAT_HEADER_SIZE = 16
        private const val BYTE_SIZE = 8

        // Bit manipulation constants
        private const val BYTE_MASK = 0xFF
        private const val INT_SHIFT_TWO_BYTES = 16
        private const val INT_SHIFT_THREE_BYTES = 24
        private const val SHORT_SHIFT_BYTES = 8
    }

    private val randomAccessFile = RandomAccessFile(file, "rw")
    private var dataLength: Long = 0L

    init {
        randomAccessFile.setLength(0)
        writeHeader(0L)
    }

    override fun write(b: Int) {
        randomAccessFile.write(b)
        dataLength++
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        randomAccessFile.write(b, off, len)
        dataLength += len
    }

    override fun flush() {
        randomAccessFile.fd.sync()
    }

    override fun close() {
        // Update header with final data length
        randomAccessFile.seek(0)
        // The header always rewrites the same 44 bytes, so the audio data after it is left
        // untouched.
        writeHeader(dataLength)
        randomAccessFile.close()
    }

    private fun writeHeader(pcmLength: Long) {
        // 16 kHz, mono, 16-bit PCM
        val sampleRate = 16000
        val channels = 1
        val bitsPerSample = 16
        // 16000 samples x 1 channel x 2 bytes gives 32000 bytes per second; blockAlign is 2 bytes
        // per sample frame.
        val byteRate = sampleRate * channels * (bitsPerSample / BYTE_SIZE)
        val blockAlign = channels * (bitsPerSample / BYTE_SIZE)

        randomAccessFile.writeBytes("RIFF")
        randomAccessFile.writeIntLE((RIFF_HEADER_EXTRA_BYTES + pcmLength).toInt())
        randomAccessFile.writeBytes("WAVE")
        randomAccessFile.writeBytes("fmt ")
        randomAccessFile.writeIntLE(PCM_FORMAT_HEADER_SIZE)
        randomAccessFile.writeShortLE(PCM_AUDIO_FORMAT)
        randomAccessFile.writeShortLE(channels)
        randomAccessFile.writeIntLE(sampleRate)
        randomAccessFile.writeIntLE(byteRate)
        randomAccessFile.writeShortLE(blockAlign)
        randomAccessFile.writeShortLE(bitsPerSample)
        randomAccessFile.writeBytes("data")
        randomAccessFile.writeIntLE(pcmLength.toInt())
    }

    /**
     * Writes the least significant byte first, as WAV requires: 32000 (0x00007D00) becomes 00 7D
     * 00 00.
     */
    private fun RandomAccessFile.writeIntLE(value: Int) {
        write(value and BYTE_MASK)
        write((value shr SHORT_SHIFT_BYTES) and BYTE_MASK)
        write((value shr INT_SHIFT_TWO_BYTES) and BYTE_MASK)
        write((value shr INT_SHIFT_THREE_BYTES) and BYTE_MASK)
    }

    private fun RandomAccessFile.writeShortLE(value: Int) {
        write(value and BYTE_MASK)
        write((value shr SHORT_SHIFT_BYTES) and BYTE_MASK)
    }
}
