/*
 * Hands a JSONObject, fixed at construction, to Lua as a map. Each call serialises the object,
 * parses it back into a Map with JsonUtils and wraps the result in a LuaValue; the arguments are
 * ignored. A null config or any Throwable during parsing returns null.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.base.util.JsonUtils
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

class LuaConfig(private val mTransParamConfig: JSONObject?) : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        LogUtils.d("LuaBridge-", "LuaConfig onExecute")
        try {
            if (null != mTransParamConfig) {
                val paramsInfo =
                    JsonUtils.fromJson<Map<String?, Any?>?>(mTransParamConfig.toString())
                Logger.i("LuaBridge-", "LuaConfig objectToMap:$paramsInfo")
                return LuaValue(paramsInfo)
            }
        } catch (e: Throwable) {
            LogUtils.d("LuaBridge-", "LuaConfig e:$e")
        }
        LogUtils.d("LuaBridge-", "arguments$arguments")
        return null
    }
}
