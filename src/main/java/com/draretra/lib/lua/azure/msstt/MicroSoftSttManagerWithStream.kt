package com.draretra.lib.lua.azure.msstt

import java.io.InputStream

/**
 * Azure speech to text for an audio stream, read to its end and then recognized, on the token of
 * the shared MicroSoftSttManager.
 */
class MicroSoftSttManagerWithStream private constructor() {

    fun translate(language: String?, inputStream: InputStream, callback: STTCallBack) {
        MicroSoftSttManager.getInstance().translate(language, inputStream, callback)
    }

    companion object {
        private val INSTANCE by lazy { MicroSoftSttManagerWithStream() }

        @JvmStatic
        fun getInstance(): MicroSoftSttManagerWithStream = INSTANCE
    }
}
