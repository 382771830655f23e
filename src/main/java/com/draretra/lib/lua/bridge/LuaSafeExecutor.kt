package com.draretra.lib.lua.bridge

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * Runs Lua functions one at a time: the Lua context is not thread-safe, and callers come from any
 * thread (coroutines, speech callbacks).
 */
object LuaSafeExecutor {
    private const val TAG = "LuaBridge-"

    /** A call waits this long for the running one, then tries again, up to MAX_ATTEMPTS in all. */
    private const val WAIT_SECONDS = 30L
    private const val MAX_ATTEMPTS = 3

    @Volatile
    private var lock: ReentrantLock? = null

    @Synchronized
    fun initialize() {
        if (lock == null) {
            lock = ReentrantLock(true)
        }
        Logger.i(TAG, "LuaSafeExecutor initialized")
    }

    /**
     * Turns each argument into a Lua value (null is nil; strings, numbers, booleans, maps, lists and
     * arrays as themselves) and calls the Lua function. Gives its first return value, or null when
     * Lua raised an error (the context's exception callback has it). Throws when not initialized or
     * when the context stayed busy through every attempt.
     */
    fun executeMethodInternal(
        context: LuaContext,
        method: String,
        args: Array<out Any?>,
        attempt: Int
    ): LuaValue? {
        val lock = lock ?: throw IllegalStateException("LuaSafeExecutor is not initialized")
        if (!lock.tryLock(WAIT_SECONDS, TimeUnit.SECONDS)) {
            Logger.w(TAG, "executeMethodInternal() $method waits, attempt:$attempt")
            if (attempt + 1 < MAX_ATTEMPTS) {
                return executeMethodInternal(context, method, args, attempt + 1)
            }
            throw IllegalStateException("Lua context busy, $method not run")
        }
        try {
            val luaArgs = Array(args.size) { toLuaValue(args[it]) }
            Logger.d(TAG, "executeMethodInternal() method:$method args:${luaArgs.size}")
            return context.callMethod(method, luaArgs)
        } finally {
            lock.unlock()
        }
    }

    private fun toLuaValue(arg: Any?): LuaValue = when (arg) {
        null -> LuaValue()
        is LuaValue -> arg
        is String -> LuaValue(arg)
        is Number -> LuaValue(arg)
        is Boolean -> LuaValue(arg)
        is Map<*, *> -> LuaValue(arg)
        is List<*> -> LuaValue(arg)
        is Array<*> -> LuaValue(arg.toList())
        else -> LuaValue(arg.toString())
    }
}
