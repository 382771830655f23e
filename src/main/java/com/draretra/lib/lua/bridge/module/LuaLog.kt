/*
 * Writes a tag and message supplied by Lua to the Logger and returns nothing to Lua; calls with
 * fewer than two arguments are ignored.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger

class LuaLog : LuaMethodHandler {

    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        if (arguments == null || arguments.size < 2) {
            return null
        }
        // toString is applied to any Lua type, so non-string tags and messages are logged in their
        // string form.
        val tag = arguments[0].toString()
        var log = arguments[1].toString()

        // 大于1000则截取前1000
        if (log.length > 1000) {
            log = log.substring(0, 1000)
        }

        Logger.i("LuaBridge-", "tag:${tag}  msg:${log}")
        return null
    }
}
