package com.draretra.lib.lua.log

import android.util.Log

/**
 * Receives the SDK's log lines. Every member writes to android.util.Log by default, so an
 * implementation overrides only what it wants to capture and may call super for the rest.
 */
interface ILogger {
    fun d(tag: String?, msg: String?) {
        Log.d(tag, msg ?: "null")
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun e(tag: String, msg: String?, e: Throwable) {
        Log.e(tag, msg, e)
    }
}
