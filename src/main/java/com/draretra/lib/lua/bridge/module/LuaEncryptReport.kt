/*
 * Encrypts text for Lua using DataUtils.encryptToBytePKCS5 and returns the ciphertext as
 * single-line Base64. The arguments are the key and then the plaintext. The result is a two-value
 * tuple: ciphertext and nil on success, or nil and the exception message on failure. This is the
 * same shape LuaDecryptReport returns, and that handler's second argument takes this Base64 form.
 * Fewer than two arguments return null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.utils.DataUtils
import com.draretra.lib.lua.utils.Logger

class LuaEncryptReport : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        Logger.d("LuaEncryptReport", "arguments : $arguments")
        arguments?.apply {
            try {
                if (arguments.isNotEmpty() && arguments.size >= 2) {
                    val firstValue = arguments[0]
                    val key = firstValue.toString()
                    Logger.d("LuaBridge-", "LuaEncryptReport  luaValue.valueType()")

                    val secondValue = arguments[1]
                    val src = secondValue.toString()
                    val result = LuaTuple()
                    try {
                        val encryptedBytes = DataUtils.encryptToBytePKCS5(key, src)
                        val encodeString = Base64.encodeToString(encryptedBytes, Base64.DEFAULT)
                        // DEFAULT encoding wraps lines at 76 characters and ends with a newline.
                        // Removing every "\n" gives one line, which still decodes with
                        // Base64.DEFAULT.
                        val encrypted = encodeString.replace("\n", "")
                        result.addReturnValue(encrypted)

                        // The nil second value tells the script that no error occurred.
                        result.addReturnValue(LuaValue())
                    } catch (e: Exception) {
                        Logger.e("LuaEncryptReport", e)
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
