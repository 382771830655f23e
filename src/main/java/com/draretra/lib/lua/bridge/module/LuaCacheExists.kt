/*
 * Tells a Lua script whether a key is present in TransDiskCache, returning a map with code and
 * message fields. "OK" with "success" means the key was found. An empty key and a missing entry
 * both give "ERR_NOT_EXISTS", so scripts cannot tell these two cases apart. A null or empty
 * argument array returns null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.Logger
import com.draretra.lib.lua.utils.TransDiskCache

import java.util.HashMap

class LuaCacheExists : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Log.d("LuaBridge-", "LuaCacheExists:onExecute$arguments")
        arguments?.apply {

            if (arguments.isNotEmpty()) {
                val firstValue = arguments[0]
                val key = firstValue.toString()
                val result = HashMap<String, String?>()
                Log.d("LuaBridge-", "LuaCacheExists:onExecute$arguments")
                Logger.i("LuaBridge-", "key:$key")
                // An empty key skips the cache lookup and falls through to the not-exists result.
                if (key.isNotEmpty()) {
                    Logger.i("LuaBridge-", "key:$key")
                    if (TransDiskCache.existsKey(key)) {

                        result["code"] = "OK"
                        result["message"] = "success"
                        return LuaValue(result)
                    }
                }

                result["code"] = "ERR_NOT_EXISTS"
                result["message"] = "key not exists ..."
                return LuaValue(result)


            }

        }
        return null
    }
}
