package com.draretra.lib.lua.core

import org.json.JSONObject

/**
 * Receives one record per finished service call (scenario, engine, time taken, outcome).
 */
interface ServiceTrackListener {
    fun onTrack(data: JSONObject)
}
