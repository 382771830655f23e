/*
 * Returns a new random version-4 UUID string to Lua on each call and ignores any arguments.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import java.util.UUID

class LuaUUID:LuaMethodHandler{
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        val value = UUID.randomUUID()
        return LuaValue(value.toString())
    }

}
