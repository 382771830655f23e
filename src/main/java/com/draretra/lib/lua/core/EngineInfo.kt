package com.draretra.lib.lua.core

/**
 * An engine read from its container: its version and the Lua source to run.
 */
data class EngineInfo(val version: String, val scriptData: String)
