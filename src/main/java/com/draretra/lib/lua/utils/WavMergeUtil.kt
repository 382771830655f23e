package com.draretra.lib.lua.utils

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * WAV helpers for the SDK's audio: 16-bit PCM, by default 16 kHz mono.
 */
object WavMergeUtil {
    private const val TAG = "WavMergeUtil"
    private const val TEMP_NAME = "temp_output.wav"

    /** A WAV's format and where its samples are. */
    internal class WavInfo(
        val channels: Int,
        val sampleRate: Int,
        val bitsPerSample: Int,
        val dataOffset: Int,
        val dataLength: Int,
    )

    internal fun isWav(bytes: ByteArray): Boolean = parse(bytes) != null

    /**
     * Reads the RIFF chunks up to "data". A data size past the end of the bytes (as left by a
     * writer that never went back to fill it in) is cut to what is there.
     */
    internal fun parse(bytes: ByteArray): WavInfo? {
        if (bytes.size < 12) return null
        if (String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) return null
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var channels = 0
        var sampleRate = 0
        var bits = 0
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = buf.getInt(pos + 4).toLong() and 0xffffffffL
            val body = pos + 8
            if (id == "fmt " && body + 16 <= bytes.size) {
                channels = buf.getShort(body + 2).toInt()
                sampleRate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
            } else if (id == "data") {
                if (channels == 0) return null
                val length = minOf(size, (bytes.size - body).toLong()).toInt()
                return WavInfo(channels, sampleRate, bits, body, length)
            }
            pos = body + size.toInt() + (size.toInt() and 1)
        }
        return null
    }

    /**
     * Wraps 16-bit PCM in a WAV header.
     */
    fun pcmToWav(pcm: ByteArray, channels: Int, sampleRate: Int): ByteArray {
        return ByteArrayOutputStream(pcm.size + 44).apply {
            write(wavHeader(pcm.size, channels, sampleRate, 16))
            write(pcm)
        }.toByteArray()
    }

    internal fun wavHeader(dataLength: Int, channels: Int, sampleRate: Int, bitsPerSample: Int): ByteArray {
        val blockAlign = channels * bitsPerSample / 8
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            putInt(36 + dataLength)
            put("WAVE".toByteArray(Charsets.US_ASCII))
            put("fmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            putShort(1) // PCM
            putShort(channels.toShort())
            putInt(sampleRate)
            putInt(sampleRate * blockAlign)
            putShort(blockAlign.toShort())
            putShort(bitsPerSample.toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataLength)
        }.array()
    }

    /**
     * One WAV holding the samples of every piece in order, in the first piece's format. Null when
     * a piece is not a WAV.
     */
    internal fun mergeWavBytes(pieces: List<ByteArray>): ByteArray? {
        val infos = pieces.map { parse(it) ?: return null }
        val first = infos.firstOrNull() ?: return null
        val total = infos.sumOf { it.dataLength }
        val out = ByteArrayOutputStream(total + 44)
        out.write(wavHeader(total, first.channels, first.sampleRate, first.bitsPerSample))
        pieces.forEachIndexed { i, bytes -> out.write(bytes, infos[i].dataOffset, infos[i].dataLength) }
        return out.toByteArray()
    }

    /**
     * Joins the WAV files in order into out. The result is first written to temp_output.wav under
     * cachePath (or next to out), then moved to out. False when a file is missing, not a WAV, or
     * cannot be written.
     */
    fun mergeWav(files: List<String>, out: File, cachePath: String?): Boolean {
        return try {
            if (files.isEmpty()) return false
            val pieces = files.map { File(it).readBytes() }
            val merged = mergeWavBytes(pieces)
            if (merged == null) {
                Logger.w(TAG, "mergeWav: not every file is a WAV")
                return false
            }
            val temp = File(cachePath ?: out.absoluteFile.parent, TEMP_NAME)
            temp.parentFile?.mkdirs()
            temp.writeBytes(merged)
            out.absoluteFile.parentFile?.mkdirs()
            if (out.exists()) out.delete()
            if (!temp.renameTo(out)) {
                temp.copyTo(out, overwrite = true)
                temp.delete()
            }
            true
        } catch (e: Exception) {
            Logger.e(TAG, "mergeWav error:${e.message}", e)
            false
        }
    }
}
