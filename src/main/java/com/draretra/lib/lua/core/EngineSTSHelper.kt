package com.draretra.lib.lua.core

import com.draretra.lib.lua.utils.Logger
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the last STS key of each business in memory and hands it out until it expires.
 */
object EngineSTSHelper {
    private const val TAG = "EngineSTSHelper"

    private val keys = ConcurrentHashMap<String, StsData>()

    /**
     * The stored key while it is still valid; an expired key is dropped and null returned, so the
     * caller fetches a new one.
     */
    fun obtainValidApiKey(business: String): StsData? {
        val data = keys[business] ?: return null
        if (data.isValid()) {
            return data
        }
        Logger.i(TAG, "obtainValidApiKey $business expired")
        keys.remove(business, data)
        return null
    }

    fun activeApiKey(business: String, data: StsData) {
        Logger.i(TAG, "activeApiKey $business expire:${data.expire}")
        keys[business] = data
    }
}
