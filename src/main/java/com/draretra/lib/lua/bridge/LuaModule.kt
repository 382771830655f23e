/*
 * Registers native Kotlin handlers as global Lua functions on a LuaContext, and records each name
 * so unregisterMethods can remove them later. Every handler is wrapped so that an exception thrown
 * inside it is logged, handed to the current globalErrorListener, and turned into a nil result
 * instead of reaching Lua. init registers the fourteen base modules. The report and data report
 * modules are added only through their own register methods, once their listeners exist.
 * Registering, init and unregistering share one monitor, so a registration cannot interleave with
 * the clearing of the name set.
 */
package com.draretra.lib.lua.bridge

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.bridge.module.LuaBase64Decode
import com.draretra.lib.lua.bridge.module.LuaBase64Encode
import com.draretra.lib.lua.bridge.module.LuaCacheExists
import com.draretra.lib.lua.bridge.module.LuaCacheRead
import com.draretra.lib.lua.bridge.module.LuaCacheRemove
import com.draretra.lib.lua.bridge.module.LuaCacheWrite
import com.draretra.lib.lua.bridge.module.LuaConfig
import com.draretra.lib.lua.bridge.module.LuaDataReport
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaDecryptReport
import com.draretra.lib.lua.bridge.module.LuaEncryptReport
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaHash
import com.draretra.lib.lua.bridge.module.LuaHttp
import com.draretra.lib.lua.bridge.module.LuaLog
import com.draretra.lib.lua.bridge.module.LuaReport
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.bridge.module.LuaUUID
import com.draretra.lib.lua.bridge.module.LuaUrlEncoder
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

/**
 * The native modules the engine script calls. Each one is a global Lua function:
 * ht_http(url, method, data, header, timeout, redirect, bodyEncode), ht_log(tag, msg),
 * ht_cache_read(key), ht_cache_write(key, value), ht_cache_exists(key), ht_cache_remove(key),
 * ht_base64_encode(s), ht_base64_decode(s), ht_hash(func, b64Key, b64Message, outFormat),
 * ht_url_encoder("encode"|"decode", s), ht_uuid(), ht_config(), ht_encrypt(key, s),
 * ht_decrypt(key, b64), and once registered ht_report(map) and ht_data_report(type, map).
 */
object LuaModule {
    private const val TAG = "LuaBridge-"

    /**
     * Each constant is the global function name the Lua script calls, so changing one renames the
     * function the script sees.
     */
    const val HTTP = "ht_http"
    const val LOG = "ht_log"
    const val CACHE_READ = "ht_cache_read"
    const val CACHE_WRITE = "ht_cache_write"
    const val CACHE_EXISTS = "ht_cache_exists"
    const val CACHE_REMOVE = "ht_cache_remove"
    const val BASE64_ENCODE = "ht_base64_encode"
    const val BASE64_DECODE = "ht_base64_decode"
    const val HASH = "ht_hash"
    const val URL_ENCODER = "ht_url_encoder"
    const val UUID = "ht_uuid"
    const val CONFIG = "ht_config"
    const val ENCRYPT = "ht_encrypt"
    const val DECRYPT = "ht_decrypt"
    const val REPORT = "ht_report"
    const val DATA_REPORT = "ht_data_report"

    /**
     * Names in registration order. Being a set, re-registering a name keeps a single entry, so
     * unregisterMethods removes it once.
     */
    private val registered = linkedSetOf<String>()

    /**
     * Read by every wrapper at the moment an error happens, not captured at registration, so a
     * later init's listener also serves modules registered earlier. It is volatile because
     * handlers can run on threads other than the one that set it.
     */
    @Volatile
    var globalErrorListener: LuaGlobalErrorListener? = null

    /**
     * Must run on the context before the script calls any ht_ function. A second call re-registers
     * all fourteen names and replaces the error listener, including with null, after which errors
     * are only logged.
     */
    @Synchronized
    fun init(
        context: LuaContext,
        transParamConfig: JSONObject?,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        Logger.i(TAG, "LuaModule#init()")
        // Set before any module is registered, so a failure in any handler from this point on
        // reaches the new listener.
        this.globalErrorListener = globalErrorListener
        registerModule(context, HTTP, LuaHttp(null))
        registerModule(context, LOG, LuaLog())
        registerModule(context, CACHE_READ, LuaCacheRead())
        registerModule(context, CACHE_WRITE, LuaCacheWrite())
        registerModule(context, CACHE_EXISTS, LuaCacheExists())
        registerModule(context, CACHE_REMOVE, LuaCacheRemove())
        registerModule(context, BASE64_ENCODE, LuaBase64Encode())
        registerModule(context, BASE64_DECODE, LuaBase64Decode())
        registerModule(context, HASH, LuaHash())
        registerModule(context, URL_ENCODER, LuaUrlEncoder())
        registerModule(context, UUID, LuaUUID())
        // The config object is passed through as is and may be null.
        registerModule(context, CONFIG, LuaConfig(transParamConfig))
        registerModule(context, ENCRYPT, LuaEncryptReport())
        registerModule(context, DECRYPT, LuaDecryptReport())
    }

    /**
     * Registers the handler under the module name. An exception escaping the handler goes to the
     * global error listener and Lua gets no value.
     */
    @Synchronized
    fun registerModule(context: LuaContext, module: String, clazz: LuaMethodHandler) {
        Logger.d(TAG, "registerModule() module:$module")
        // The wrapper captures clazz and module, so the log line names which Lua function failed.
        context.registerMethod(module, object : LuaMethodHandler {
            override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
                return try {
                    clazz.onExecute(arguments)
                } catch (e: Exception) {
                    Logger.e(TAG, "module $module error", e)
                    globalErrorListener?.onError(e)
                    null
                }
            }
        })
        // The name is recorded only after registerMethod returns. If registration throws, the name
        // is not kept and unregisterMethods will not try it.
        registered.add(module)
    }

    /**
     * Not synchronized itself, but goes through the synchronized registerModule, so it still waits
     * for a running init or unregister.
     */
    fun registerReportHttpModule(context: LuaContext, listenerLuaReport: LuaReportHttpListener) {
        registerModule(context, REPORT, LuaReport(listenerLuaReport))
    }

    fun registerDataReportModule(context: LuaContext, dataReportListener: LuaDataReportListener) {
        registerModule(context, DATA_REPORT, LuaDataReport(dataReportListener))
    }

    /** Removes every module registered so far, so Lua no longer finds them. */
    @Synchronized
    fun unregisterMethods(context: LuaContext) {
        Logger.i(TAG, "unregisterMethods() ${registered.size}")
        // Each recorded name is unregistered and then the record is emptied. A later init starts
        // with an empty set and registers everything again.
        registered.forEach { context.unregisterMethod(it) }
        registered.clear()
    }
}
