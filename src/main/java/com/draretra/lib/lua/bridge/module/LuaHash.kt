/*
 * Computes a plain digest or an HMAC for Lua. onExecute reads four strings: the function name, a
 * Base64 key, a Base64 message and the output format, then hands them to htModuleHash. There the
 * name selects a JCA algorithm, and the decoded message is hashed and re-encoded as hex or Base64.
 * Argument and hashing errors come back to the script as data rather than as null.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaTuple
import cn.vimfung.luascriptcore.LuaValue

import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class LuaHash : LuaMethodHandler {
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        // This tuple is used only for the two argument failures below; success returns the tuple
        // built in htModuleHash.
        val results = LuaTuple()

        arguments?.apply {

            // Every path returns a pair: (digest, nil) on success, or ("", error text).
            if (arguments.isNotEmpty() && arguments.size >= 4) {
                val func = arguments[0].toString()
                val b64Key = arguments[1].toString()
                val b64Message = arguments[2].toString()
                val outFormat = arguments[3].toString()
                
                return LuaValue(htModuleHash(func, b64Key, b64Message, outFormat))
            }
            // Reached with zero to three arguments, because an empty array also fails the check
            // above.
            results.addReturnValue("")
            results.addReturnValue("params size error")
            return LuaValue(results)

        }
        // Only a null arguments array reaches here.
        results.addReturnValue("")
        results.addReturnValue("params null")
        return LuaValue(results)
    }

    /**
     * Any Exception is caught and returned as an empty string plus e.toString(). This covers bad
     * Base64, an unknown function name, a missing provider and a bad key. Any outFormat other than
     * "hex" falls back to Base64.
     */
    private fun htModuleHash(
        func: String?,
        b64Key: String,
        b64Message: String,
        outFormat: String
    ): LuaTuple {
        val results = LuaTuple()
        try {
            // 1. Base64解码
            val messageBytes = Base64.decode(b64Message, Base64.DEFAULT)

            // 2. 根据func选择算法
            val algorithm = when (func) {
                "MD5" -> "MD5"
                "SHA1" -> "SHA-1"
                "SHA256" -> "SHA-256"
                "SHA512" -> "SHA-512"
                "HMAC-MD5" -> "HmacMD5"
                "HMAC-SHA1" -> "HmacSHA1"
                "HMAC-SHA224" -> "HmacSHA224"
                "HMAC-SHA256" -> "HmacSHA256"
                "HMAC-SHA384" -> "HmacSHA384"
                "HMAC-SHA512" -> "HmacSHA512"
                else -> throw IllegalArgumentException("Unsupported algorithm: $func")
            }

            // 3. 执行哈希操作
            val hashBytes = if (algorithm.startsWith("Hmac")) { // HMAC需要密钥
                // The key argument is decoded only for HMAC and is ignored by plain digests. An
                // empty HMAC key makes SecretKeySpec throw.
                val hmacKeyBytes = Base64.decode(b64Key, Base64.DEFAULT)
                val secretKeySpec = SecretKeySpec(hmacKeyBytes, algorithm)
                // Throws NoSuchAlgorithmException if no installed provider supports the name; the
                // catch below reports it.
                val mac = Mac.getInstance(algorithm)
                mac.init(secretKeySpec)
                mac.doFinal(messageBytes)
            } else {  // 普通哈希标准方法
                MessageDigest.getInstance(algorithm).run {
                    update(messageBytes)
                    digest()
                }
            }

            // 4. 转换输出格式
            val encoded = when (outFormat) {
                "hex" -> hashBytes.joinToString("") { "%02x".format(it) }.lowercase()
                "base64" -> Base64.encodeToString(hashBytes, Base64.DEFAULT)
                else -> Base64.encodeToString(hashBytes, Base64.DEFAULT)
            }

            // 5. 返回结果
            results.addReturnValue(encoded.replace("\n", ""))
            // Nil in second place signals success. For example, MD5 yields 16 bytes, which become
            // 32 hex characters or 24 Base64 characters.
            results.addReturnValue(LuaValue())
        } catch (e: Exception) {
            // Unlike the encrypt and decrypt handlers, which pass e.message, e.toString() also
            // includes the exception class name.
            results.addReturnValue("")
            results.addReturnValue(e.toString())
        }
        return results
    }


}
