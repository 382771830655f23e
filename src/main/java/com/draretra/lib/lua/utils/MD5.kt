package com.draretra.lib.lua.utils

import com.draretra.base.util.FileUtils
import java.io.File
import java.security.MessageDigest

object MD5 {
    /** The file's MD5 as lowercase hex, or null when it cannot be read. */
    fun md5File(file: File?): String? = file?.let { FileUtils.getFileMD5ToString(it)?.lowercase() }

    /** MD5 of a string's UTF-8 bytes as lowercase hex. */
    fun md5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
