/*
 * Encodes the string form of the first Lua argument as Base64 and returns it to the script,
 * logging the result and its length. A null argument array returns null, and failures are logged
 * and also return null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.log.LogUtils

class LuaBase64Encode : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        LogUtils.d("LuaBridge-", "onExecute")
        arguments?.apply {

            LogUtils.d("LuaBridge-", "arguments$arguments")
            try {
                // An empty array is not checked here, so this index throws and the catch below
                // turns that into a null result.
                val luaValue = arguments[0]
                val text = luaValue.toString()

                // encodeToByteArray encodes the text as UTF-8. The DEFAULT flag wraps output every
                // 76 characters and adds a trailing newline, which the next line strips so the
                // script gets a single unbroken string.
                var encodedString = Base64.encodeToString(text.encodeToByteArray(), Base64.DEFAULT)
                encodedString = encodedString.replace("\n", "")

                LogUtils.d("LuaBridge-", "LuaBase64Encode encodeToString:$encodedString")
                LogUtils.d(
                    "LuaBridge-",
                    "LuaBase64Encode encodeToString.len:${encodedString.length}"
                )
                return LuaValue(encodedString)
            } catch (e: Exception) {
                LogUtils.e("LuaBridge-", "LuaBase64Encode e:$e")
            }

        }
        return null
    }
}
