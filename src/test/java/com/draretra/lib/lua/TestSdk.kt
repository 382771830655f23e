package com.draretra.lib.lua

import android.app.Application
import android.content.Context
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.IAppInfoHandler
import com.draretra.lib.lua.core.IEnvHandler
import com.tencent.mmkv.MMKV

/**
 * Sets the SDK up against the backend at [url] as the plugin does, from a clean state: statics
 * outlive a test under Robolectric, so the last test's config, cache file and Lua side are dropped.
 */
fun setUpSdk(app: Application, url: String, configure: EngineSDK.Builder.() -> Unit = {}) {
    MMKV.initialize(app)
    EngineSDK.initSDK(app, EngineSDK.Builder()
        .setEnvHandler(object : IEnvHandler {
            override fun obtainEndPoint() = url
        })
        .setAppInfoHandler(object : IAppInfoHandler {
            override fun obtainAppName() = "test"
            override fun obtainNetwork(context: Context) = "wifi"
            override fun obtainOperatorName(context: Context) = "none"
            override fun obtainOsType() = "android"
            override fun obtainAppVersion() = "1.0"
            override fun obtainUserId() = "u1"
        })
        .apply(configure))
    EngineConfigHelper.destroy()
    EngineConfigHelper.obtainCacheFile(app).delete()
    TranslateControl.release()
}
