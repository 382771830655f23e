package com.draretra.lib.lua.speech

import org.json.JSONObject

/**
 * Hands a speech task its service key: a JSON object with "token" and "region", or null when there
 * is none.
 */
fun interface IStsCallback {
    fun onStsGot(): JSONObject?
}
