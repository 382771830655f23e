/*
 * Forwards a report table from Lua to the listener given at construction. The first argument must
 * be a Lua map, and ten known keys are copied out as strings into a new HashMap that is passed to
 * the listener's onExecute. A non-map first argument or an empty argument list sends nothing. It
 * always returns null to Lua, and any exception while reading or forwarding is caught and only
 * logged.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.utils.Logger

/**
 * @Description 回传lua的上报数据
 *
 * result : 上报结果
 * lua_method : lua 在进行哪一步操作上报
 * code: 状态码
 * http_code: http 状态码
 * err_msg: 错误码
 * http_body : http 返回内容
 * params : http 请求参数
 * err_engine: 错误的时候 引擎的日志内容
 * scene : 当前操作在哪个场景下
 * */
class LuaReport(private val listenerLuaReport: LuaReportHttpListener) : LuaMethodHandler {

    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaReport","arguments : $arguments")
        if (arguments == null) {
            return null
        }
        try {
            if (arguments.size > 0) {
                val luaValue = arguments[0]
                Logger.d("LuaBridge-", "LuaReport  luaValue.valueType() = ${luaValue.valueType()}")
                val hashMap = hashMapOf<String, String>()
                if (luaValue.valueType() == LuaValueType.Map) {
                    val map = luaValue.toMap()
                    Logger.i("LuaBridge-", "LuaReport  map = $map")
                    val result = map["result"]
                    val method = map["lua_method"]
                    val code = map["code"]
                    val httpCode = map["http_code"]
                    val errMsg = map["err_msg"]
                    val httpBody = map["http_body"]
                    val params = map["params"]
                    val luaError = map["err_engine"]
                    val scene = map["scene"]
                    val httpUrl = map["http_url"]
                    Logger.d(
                        "LuaBridge-",
                        "LuaReport  result = $result" +
                                "method = $method" +
                                " code = $code" +
                                " http_code = $httpCode" +
                                "  err_msg = $errMsg" +
                                "http_body = $httpBody" +
                                " params = $params" +
                                " err_engine = $luaError" +
                                " scene = $scene"
                    )
                    // A key missing from the Lua table reads as null and is stored as the text
                    // "null", so the listener always gets all ten keys. Keys other than these ten
                    // are dropped.
                    hashMap["result"] = result.toString()
                    hashMap["lua_method"] = method.toString()
                    hashMap["code"] = code.toString()
                    hashMap["http_code"] = httpCode.toString()
                    hashMap["err_msg"] = errMsg.toString()
                    hashMap["http_body"] = httpBody.toString()
                    hashMap["params"] = params.toString()
                    hashMap["err_engine"] = luaError.toString()
                    hashMap["scene"] = scene.toString()
                    hashMap["http_url"] = httpUrl.toString()

                    Logger.i("LuaBridge-", "LuaReport hashMap = $hashMap")


                    // The listener runs on the calling thread inside the try block, so an
                    // exception it throws is swallowed by the catch below.
                    listenerLuaReport.onExecute(hashMap)
                }
            }
        } catch (e: Exception) {
            Logger.i("LuaBridge-", " e = ${e.message}")
        }
        return null
    }

}
