package com.draretra.lib.lua.utils

import java.io.File
import java.io.FileOutputStream

object FileIOUtils {
    private const val TAG = "FileIOUtils"

    /** The whole file, or null when it is missing or unreadable. */
    fun readFile(file: File): ByteArray? {
        if (!file.isFile) return null
        return try {
            file.readBytes()
        } catch (e: Exception) {
            Logger.e(TAG, "readFile error:${e.message}")
            null
        }
    }

    /** Writes bytes over the file at path, creating its folder. */
    fun writeFileFromBytesByStream(path: String, bytes: ByteArray): Boolean {
        return try {
            val file = File(path)
            file.parentFile?.mkdirs()
            FileOutputStream(file).use { it.write(bytes) }
            true
        } catch (e: Exception) {
            Logger.e(TAG, "writeFileFromBytesByStream error:${e.message}")
            false
        }
    }

    /**
     * Joins audio pieces into one. When every piece is a WAV, the result is one WAV holding all
     * their samples (the first piece's format); otherwise the bytes are joined as they are.
     * Null for an empty list.
     */
    fun mergeMultipleByte(pieces: List<ByteArray>): ByteArray? {
        if (pieces.isEmpty()) return null
        if (pieces.all { WavMergeUtil.isWav(it) }) {
            return WavMergeUtil.mergeWavBytes(pieces)
        }
        val size = pieces.sumOf { it.size }
        val out = ByteArray(size)
        var pos = 0
        pieces.forEach {
            System.arraycopy(it, 0, out, pos, it.size)
            pos += it.size
        }
        return out
    }
}
