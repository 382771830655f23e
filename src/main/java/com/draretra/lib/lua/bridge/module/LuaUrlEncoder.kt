/*
 * Encodes or decodes a string for Lua using UTF-8 and returns a two-value tuple of result and
 * error; the result is empty whenever the error is set.
 */
package com.draretra.lib.lua.bridge.module

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import java.net.URLDecoder
import java.net.URLEncoder

class LuaUrlEncoder : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        val result = LuaTuple()
        if (arguments == null) {
            result.addReturnValue("")
            result.addReturnValue("params null")
            return LuaValue(result)
        }

        if (arguments.size >= 2) {
            // 0 is encode or decode
            val type = arguments[0].toString()
            // 1 is params
            val params = arguments[1].toString()

            var res = ""
            try {
                // Any type other than "encode" decodes. Encoding turns the "+" that URLEncoder
                // emits for spaces into "%20", so "a b" becomes "a%20b"; a literal plus has
                // already been encoded as "%2B", so it is unaffected.
                res = if (type == "encode") {
                    URLEncoder.encode(params, "utf-8").replace("+","%20")
                } else {
                    URLDecoder.decode(params, "utf-8")
                }

                result.addReturnValue(res)
                result.addReturnValue(LuaValue())
            } catch (e: Exception) {
                // 编码或解码失败
                result.addReturnValue("")
                result.addReturnValue(e.toString())
            }
        } else {
            // 参数长度不对
            result.addReturnValue("")
            result.addReturnValue("params size error")
        }
        return LuaValue(result)
    }

}
