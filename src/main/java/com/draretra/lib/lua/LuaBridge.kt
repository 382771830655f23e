/*
 * Holds one process-wide Lua runtime and passes its work to the static helpers LuaModule and
 * LuaCallMethod. getInstance creates the bridge once, and init then sets up the executor and both
 * helpers on the lazily created context. init also routes Lua exceptions to the global error
 * listener and runs the optional startup script. Registration, method calls, script runs and the
 * Azure config lookup all pass that same context along. onDestroy clears the init flag and
 * unregisters modules, so init can set everything up again.
 */
package com.draretra.lib.lua

import android.app.Application

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue

import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.LuaModule
import com.draretra.lib.lua.bridge.LuaSafeExecutor
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger

import org.json.JSONObject

class LuaBridge private constructor(private var app: Application) {

    /**
     * Volatile so a value written on one thread is seen by others; it stops init from repeating
     * its setup.
     */
    @Volatile
    private var init = false

    /**
     * The context is built on first access from the application given to the first getInstance
     * call, so registration before init uses the same context.
     */
    private val luaContext: LuaContext by lazy { LuaContext.create(app) }

    companion object {
        // 单例模式
        @Volatile
        private var instance: LuaBridge? = null

        /**
         * Double-checked locking: only the first call's app is kept, and later calls ignore their
         * argument.
         */
        fun getInstance(app: Application): LuaBridge = instance ?: synchronized(this) {
            instance ?: LuaBridge(app).also { instance = it }
        }

        /**
         * Returns null until getInstance has run once.
         */
        fun obtainInstance(): LuaBridge? {
            return instance
        }

    }

    /**
     * 初始化Lua环境
     */
    fun init(
        transParamConfig: JSONObject?,
        scriptContent: String?,
        kvCacheModel: KVCacheModel?,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        Logger.i(
            "LuaBridge-",
            "LuaBridge#init() app:${app} transParamConfig:${transParamConfig}"
        )
        // Logged before the check, so repeated calls still show up in the log.
        if (init) return

        // 初始化安全执行器
        LuaSafeExecutor.initialize()

        /// 初始化module bridge
        LuaModule.init(luaContext, transParamConfig, globalErrorListener)

        // 初始化call method bridge
        LuaCallMethod.init(app, kvCacheModel, globalErrorListener)

        // 初始化错误监听
        luaContext.onException {
            Logger.w("LuaBridge-", "lua error:$it")
            // The Lua message is wrapped in a Throwable, and the listener is read from LuaModule
            // rather than from the init parameter.
            LuaModule.globalErrorListener?.onError(Throwable(it))
        }

        // 执行脚本,获取函数表
        scriptContent?.let {
            executeScript(it)
        }

        // Set only after setup and the script finish, so an exception thrown earlier leaves init
        // false and a later call runs setup again.
        init = true
        Logger.i("LuaBridge-", "LuaBridge initialized with safe executor")
    }


    /**
     * 注册方法
     */
    fun registerModule(module: String, clazz: LuaMethodHandler) {
        LuaModule.registerModule(luaContext, module, clazz)
    }

    /**
     * 注册上报网络请求模块
     * @param listenerLuaReport LuaReportHttpListener
     */
    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        LuaModule.registerReportHttpModule(luaContext, listenerLuaReport)
    }

    /**
     * 注册实时数据上报模块
     */
    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        LuaModule.registerDataReportModule(luaContext, dataReportListener)
    }

    /**
     * 执行lua方法
     * @param method String
     * @param args Array<out Any?>
     * @return LuaValue?
     */
    fun executeMethod(method: String, vararg args: Any?): LuaValue? {
        return LuaCallMethod.executeMethod(luaContext, method, args)
    }

    /**
     * 执行Lua脚本代码
     */
    fun executeScript(script: String): LuaValue? {
        Logger.i("LuaBridge-", "LuaBridge#executeScript()")
        return LuaCallMethod.executeScript(luaContext, script)
    }

    /**
     * 销毁Lua环境
     */
    fun onDestroy() {
        // The context itself is not recreated, so a later init sets up again on the same context.
        init = false
        Logger.i("LuaBridge-", "LuaBridge#onDestroy() init = $init")

        // 注销所有模块
        LuaModule.unregisterMethods(luaContext)
    }


    fun getConfigForAzure(): TransAzureConfig? {
        return LuaCallMethod.obtainAzureEndPoint(luaContext)
    }

    /**
     * 获取Lua上下文
     */
    fun obtainLuaContext():LuaContext{
        return luaContext
    }

}
