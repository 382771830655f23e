/*
 * Decrypts Base64 ciphertext for Lua using DataUtils.decryptToBytePKCS5. The arguments are the key
 * and then the Base64 text. The result is a two-value tuple: plaintext and nil on success, or nil
 * and the exception message on failure, so a script can receive text and err together. Fewer than
 * two arguments return null instead of a tuple.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.DataUtils
import com.draretra.lib.lua.utils.Logger

class LuaDecryptReport : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaDecryptReport", "arguments : $arguments")
        arguments?.apply {
            try {
                if (arguments.isNotEmpty() && arguments.size >= 2) {
                    val firstValue = arguments[0]
                    val key = firstValue.toString()
                    Logger.d("LuaBridge-", "LuaDecryptReport  luaValue.valueType()")

                    val secondValue = arguments[1]
                    val src = secondValue.toString()
                    val result = LuaTuple()
                    try {
                        // A malformed Base64 string makes decode throw inside this inner try, so
                        // it comes back to the script as an error pair rather than as null.
                        val destBytes = DataUtils.decryptToBytePKCS5(key, Base64.decode(src,Base64.DEFAULT))
                        // Kotlin's String(ByteArray) decodes as UTF-8 and replaces invalid
                        // sequences instead of throwing.
                        result.addReturnValue(String(destBytes))

                        result.addReturnValue(LuaValue())
                        Logger.v("LuaDecryptReport","return value:${String(destBytes)}")
                    } catch (e: Exception) {
                        Logger.e("LuaDecryptReport", e)
                        result.addReturnValue(LuaValue())
                        result.addReturnValue(e.message)

                    }
                    return LuaValue(result)
                }

            } catch (e: Exception) {
                Logger.e("LuaBridge-", e)
            }


        }

        return null
    }
}
