package com.draretra.lib.lua.bridge.module

/**
 * Receives every error of the Lua side: Lua errors of the engine script and failures of a Lua call.
 */
interface LuaGlobalErrorListener {
    fun onError(e: Throwable)
}
