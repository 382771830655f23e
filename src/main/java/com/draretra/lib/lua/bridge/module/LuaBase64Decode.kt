/*
 * Decodes a Base64 string from Lua and returns it to the script as UTF-8 text. The first argument
 * is turned into a string with toString, decoded with the DEFAULT flag, logged and wrapped in a
 * LuaValue. A null or empty argument array, or any exception while decoding, makes the call return
 * null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger

import kotlin.text.Charsets

class LuaBase64Decode : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        arguments?.apply {
            if (arguments.isNotEmpty()) {
                try {
                    val luaValue = arguments[0]
                    val encoded = luaValue.toString()

                    val bytes = Base64.decode(encoded, Base64.DEFAULT)
                    val decodedString = String(bytes, Charsets.UTF_8)
                    Logger.d("LuaBridge-", "decodedString:$decodedString")
                    return LuaValue(decodedString)
                } catch (e: Exception) {
                    Logger.d("LuaBridge-", "LuaBase64Decode e:$e")
                }
            }
        }
        return null
    }
}
