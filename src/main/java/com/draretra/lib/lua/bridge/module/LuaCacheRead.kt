/*
 * Reads the value stored in TransDiskCache under the key given as the first Lua argument and
 * returns a map with code, message and data. A non-empty key gives "OK" with data set to whatever
 * readFromDisk returns. An empty key gives "ERR_KEY_IS_NULL" with no data. Null or empty arguments
 * return null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheRead : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Log.d("LuaBridge-", "LuaCacheRead:onExecute$arguments")
        arguments?.apply {

            if (arguments.isNotEmpty()) {
                val firstValue = arguments[0]
                val key = firstValue.toString()
                val result = HashMap<String, Any?>()
                Log.d("LuaBridge-", "LuaCacheRead:key$key")
                if (key.isNotEmpty()) {
                    val value = TransDiskCache.readFromDisk(key)
                    Log.d("LuaBridge-", "LuaCacheRead:value$value")
                    result["code"] = "OK"
                    result["message"] = "success"
                    // The code does not depend on what readFromDisk returned, so callers must
                    // judge a hit from data alone.
                    result["data"] = value
                } else {
                    result["code"] = "ERR_KEY_IS_NULL"
                    result["message"] = "key is null,pls check"
                }
                Logger.d("LuaBridge-", "result:$result")
                return LuaValue(result)
            }
        }
        return null
    }
}
