package com.draretra.lib.lua.bridge.module

/**
 * Receives what the Lua engine reports through the report module (LuaReport): result, lua_method,
 * code, http_code, err_msg, http_body, params, err_engine, scene and http_url.
 */
interface LuaReportHttpListener {
    fun onExecute(result: Map<*, *>)
}
