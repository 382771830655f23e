package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.utils.Logger
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Azure speech to text from the microphone or from an audio file (see DATA_TYPE), on the shared
 * MicroSoftSttManager, so stopStt4Live stops its listening.
 */
object MSSTTManager {
    private const val TAG = "MSSTTManager"

    /**
     * Throws FileNotFoundException for DATA_TYPE.FILE when the path is missing or cannot be opened.
     */
    @Throws(IOException::class)
    fun translate(language: String?, type: DATA_TYPE, path: String?, callback: STTCallBack) {
        Logger.i(TAG, "translate language:$language type:$type path:$path")
        when (type) {
            DATA_TYPE.MICROPHONE -> MicroSoftSttManager.getInstance().listen(language, path, callback)
            DATA_TYPE.FILE -> {
                if (path.isNullOrEmpty()) throw FileNotFoundException("audio file path is empty")
                MicroSoftSttManager.getInstance().translate(language, FileInputStream(path), callback)
            }
        }
    }
}
