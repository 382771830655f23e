package com.draretra.lib.lua.bridge.module

/**
 * Receives the Lua engine's data reports (LuaDataReport): an event type and its map, or null when
 * Lua gave no map.
 */
interface LuaDataReportListener {
    fun onReport(type: String, data: HashMap<*, *>?)
}
