package com.draretra.base.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/**
 * Small file helpers used by the SDK's caches.
 */
object FileUtils {

    /**
     * Deletes everything inside the folder and keeps the folder itself. False when the path is not
     * a folder or something could not be deleted.
     */
    fun deleteFilesInDir(dirPath: String): Boolean {
        val dir = File(dirPath)
        if (!dir.isDirectory) return false
        var ok = true
        dir.listFiles()?.forEach {
            if (!it.deleteRecursively()) ok = false
        }
        return ok
    }

    /** Size in bytes of a file, or of everything under a folder; 0 when it does not exist. */
    fun getFolderSize(file: File): Long {
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0
    }

    /** The file's MD5 as uppercase hex, or null when it cannot be read. */
    fun getFileMD5ToString(file: File): String? {
        if (!file.isFile) return null
        return try {
            val digest = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            digest.digest().joinToString("") { "%02X".format(it) }
        } catch (e: Exception) {
            null
        }
    }

    /** Writes bytes over the file, creating its folder. */
    fun writeToFile(bytes: ByteArray, file: File): Boolean {
        return try {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun deleteFile(path: String?): Boolean {
        if (path.isNullOrEmpty()) return false
        return deleteFile(File(path))
    }

    /** True when the file is gone afterwards (also when it never existed). */
    fun deleteFile(file: File?): Boolean {
        if (file == null) return false
        return !file.exists() || (file.isFile && file.delete())
    }
}
