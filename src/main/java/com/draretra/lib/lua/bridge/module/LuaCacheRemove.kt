/*
 * Removes the entry for the key given as the first Lua argument from TransDiskCache and returns a
 * map with code and message. Any non-empty key reports "OK" because nothing from removeCache is
 * read back. An empty key gives "ERR_NOT_EXISTS". Null or empty arguments return null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheRemove : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        arguments?.apply {

            if (arguments.isNotEmpty()) {
                val firstValue = arguments[0]
                val key = firstValue.toString()
                Log.i("LuaBridge-", "LuaCacheRemove:key$key")
                val result = HashMap<String, String?>()
                if (key.isNotEmpty()) {
                    TransDiskCache.removeCache(key)
                    result["code"] = "OK"
                    result["message"] = "success"
                } else {
                    result["code"] = "ERR_NOT_EXISTS"
                    result["message"] = "key is null"
                }
                Log.d("LuaBridge-", "LuaCacheRemove:result:$result")
                return LuaValue(result)
            }
        }
        return null
    }
}
