package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.utils.Logger

/**
 * Azure speech to text from the microphone (see DATA_TYPE), on the shared MicroSoftSttManager, so
 * stopStt4Live stops its listening.
 */
object MSSTTManager {
    private const val TAG = "MSSTTManager"

    fun translate(language: String?, type: DATA_TYPE, path: String?, callback: STTCallBack) {
        Logger.i(TAG, "translate language:$language type:$type path:$path")
        MicroSoftSttManager.getInstance().listen(language, path, callback)
    }
}
