/*
 * Receives finished speech-to-text results; long mode defaults to true and token renewal to null.
 */
package com.draretra.lib.lua.azure.msstt

import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse

interface STTCallBack {
    val longMode: Boolean
        get() = true

    fun onComplete(result: TranslateResponse)

    fun onRenewToken(): TransAzureConfig? = null
}
