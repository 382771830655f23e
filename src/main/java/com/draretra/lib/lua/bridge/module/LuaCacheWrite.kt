/*
 * Stores a key/value pair from Lua in TransDiskCache. It returns a map whose code is "OK" or
 * "ERR", based on the boolean from writeToDisk. Both arguments go through toString, so non-string
 * Lua values are stored in their string form. Fewer than two arguments, or a null array, return
 * null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheWrite : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Log.d("LuaBridge-", "LuaCacheWrite:onExecute$arguments")

        arguments?.apply {

            if (arguments.size >= 2) {
                val firstValue = arguments[0]
                val key = firstValue.toString()

                val secondValue = arguments[1]
                val value = secondValue.toString()

                Log.d("LuaBridge-", "LuaLog:onExecute$arguments")
                Logger.i("LuaBridge-", "key=$key  value=$value")

                // Unlike the read and remove handlers, this one does not reject an empty key; the
                // key goes straight to writeToDisk.
                val writeToDisk = TransDiskCache.writeToDisk(key, value)
                val result = HashMap<String, String>()
                if (writeToDisk) {
                    result["code"] = "OK"
                    result["message"] = "success"
                } else {
                    result["code"] = "ERR"
                    result["message"] = "write to disk fail..."
                }

                return LuaValue(result)
            }
        }
        return null
    }
}
