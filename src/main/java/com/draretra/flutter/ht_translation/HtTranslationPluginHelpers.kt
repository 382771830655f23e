package com.draretra.flutter.ht_translation

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import com.draretra.lib.lua.core.IAppInfoHandler
import com.draretra.lib.lua.core.IEnvHandler
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.GsonParser
import com.draretra.lib.lua.utils.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONArray
import org.json.JSONObject

/*
 * HtTranslationPlugin 的辅助函数：SDK 环境与应用信息、发往 Flutter 的日志/上报/服务追踪、
 * 各项服务的执行与回复，以及连续识别事件。
 * Calls to Dart go over the plugin's method channel ("writeLocalLog", "reportLuaExecute",
 * "reportServiceTrack", "continuousRecognitionEvent"); all of these run on the main thread.
 */

private const val TAG = "HtTranslationPlugin"

/** Error code of a service that failed or could not run (the engine not ready). */
private const val CODE_FAILED = "-1"

/**
 * The SDK's backend is the url luaSetup gives. pub travels with it from Dart; no service of this
 * SDK reads it.
 */
internal fun createEnvHandler(url: String, pub: String): IEnvHandler = object : IEnvHandler {
    override fun obtainEndPoint(): String = url.trimEnd('/')
}

/**
 * Host-app facts from luaSetup's arguments "appName", "appVersion" and "userId" (empty when
 * missing), plus the device's network and operator.
 */
internal fun createAppInfoHandler(call: MethodCall): IAppInfoHandler {
    val appName = call.argument<String>("appName") ?: ""
    val appVersion = call.argument<String>("appVersion") ?: ""
    val userId = call.argument<String>("userId") ?: ""
    return object : IAppInfoHandler {
        override fun obtainAppName(): String = appName

        /** "wifi", "cellular", "ethernet", "none", or "unknown" when the state can't be read. */
        override fun obtainNetwork(context: Context): String = try {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
        } catch (e: SecurityException) {
            "unknown"
        }

        override fun obtainOperatorName(context: Context): String =
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName ?: ""

        override fun obtainOsType(): String = "android"

        override fun obtainAppVersion(): String = appVersion

        override fun obtainUserId(): String = userId
    }
}

/**
 * Hands one SDK log line to Dart, which keeps the local log. Must not log itself: it runs for every
 * log line.
 */
internal fun writeLocalLog(method: String, tag: String, msg: String?, e: String?, plugin: HtTranslationPlugin) {
    plugin.channel.invokeMethod(
        "writeLocalLog",
        mapOf("method" to method, "tag" to tag, "msg" to msg, "e" to e),
    )
}

/** Hands a report of the Lua engine to Dart. */
internal fun reportLuaExecute(plugin: HtTranslationPlugin, result: Map<*, *>) {
    plugin.channel.invokeMethod("reportLuaExecute", toPlain(result))
}

/** Hands a service track (scenario, service, engine, costMs, success, cached, message) to Dart. */
internal fun reportServiceTrack(data: JSONObject, plugin: HtTranslationPlugin) {
    plugin.channel.invokeMethod("reportServiceTrack", toPlain(data))
}

/**
 * Loads the config and the engine right after luaSetup, so later calls find the engine ready.
 */
internal suspend fun afterLuaInit() {
    try {
        val handler = TranslationApi.obtainHandler()
        Logger.i(TAG, "afterLuaInit engine ready:${handler?.isValid() == true}")
    } catch (e: Exception) {
        Logger.e(TAG, "afterLuaInit error:${e.message}", e)
    }
}

internal suspend fun runTranslate(text: String, targetLang: String, serviceScenario: String, result: Result) =
    reply(result) { TranslationApi.translate(text, targetLang, serviceScenario) }

internal suspend fun runTransliterate(text: String, serviceScenario: String, result: Result) =
    reply(result) { TranslationApi.transliterate(text, serviceScenario) }

internal suspend fun runTTS(
    text: String,
    targetLang: String,
    serviceScenario: String,
    voiceName: String?,
    rate: Double,
    engine: String,
    startTs: Long,
    result: Result,
) = reply(result) {
    TranslationApi.textToSpeech(text, targetLang, serviceScenario, voiceName, rate, engine, startTs)
}

internal suspend fun runSTT(audioPath: String, targetLang: String, duration: Int, serviceScenario: String, result: Result) =
    reply(result) { TranslationApi.speechToText(audioPath, targetLang, duration, serviceScenario) }

internal suspend fun runVoiceTestRecognizer(
    voicePath: String,
    result: Result,
    text: String,
    targetLang: String,
    serviceScenario: String,
    startTs: Long,
) = reply(result) { TranslationApi.assessVoice(voicePath, text, targetLang, serviceScenario, startTs) }

/**
 * Runs a service and answers Dart: the response as a Map on success; otherwise error "-1" with the
 * error message and the response Map as details (no details when the engine was not ready).
 */
private suspend fun reply(result: Result, service: suspend () -> TranslateResponse?) {
    val rsp = try {
        service()
    } catch (e: Exception) {
        Logger.e(TAG, "service error:${e.message}", e)
        result.error(CODE_FAILED, e.message ?: "service error", null)
        return
    }
    when {
        rsp == null -> result.error(CODE_FAILED, "lua engine not ready", null)
        rsp.code != 0 || rsp.errorMessage != null ->
            result.error(CODE_FAILED, rsp.errorMessage ?: "code ${rsp.code}", toPlain(JSONObject(GsonParser.Provider.getInstance().toJsonString(rsp))))
        else -> result.success(toPlain(JSONObject(GsonParser.Provider.getInstance().toJsonString(rsp))))
    }
}

internal fun HtTranslationPlugin.continuousRecognitionReady() = emitRecognitionEvent("onReady")

internal fun HtTranslationPlugin.continuousRecognitionText(text: String) =
    emitRecognitionEvent("onRecognizing", mapOf("text" to text))

internal fun HtTranslationPlugin.continuousRecognitionResult(text: String, reason: String, audioPath: String?) =
    emitRecognitionEvent("onRecognized", mapOf("text" to text, "reason" to reason, "audioPath" to audioPath))

/** A recognition error ends the session, so a new one can start. */
internal fun HtTranslationPlugin.continuousRecognitionError(error: String) {
    emitRecognitionEvent("onError", mapOf("message" to error))
    continuousSTTWidget?.stop()
    continuousSTTWidget = null
}

/** Answers the start call with "-1" and frees the slot the widget held. */
internal fun HtTranslationPlugin.continuousRecognitionStartFailed(result: Result, message: String) {
    continuousSTTWidget = null
    result.error(CODE_FAILED, message, null)
}

/**
 * Like the assessment events, each recognition event goes to the event sink (when Dart listens)
 * and as a method call on the main channel.
 */
private fun HtTranslationPlugin.emitRecognitionEvent(event: String, payload: Map<String, Any?> = emptyMap()) {
    val body = mutableMapOf<String, Any?>(
        "feature" to "continuousRecognition",
        "event" to event,
        "timestampMs" to System.currentTimeMillis(),
    )
    body.putAll(payload)
    eventSink?.success(body)
    channel.invokeMethod("continuousRecognitionEvent", body)
}

/** org.json values and nested maps/lists as the plain Map/List/values Flutter's codec carries. */
private fun toPlain(value: Any?): Any? = when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.keys().asSequence().associateWith { toPlain(value.opt(it)) }
    is JSONArray -> (0 until value.length()).map { toPlain(value.opt(it)) }
    is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to toPlain(v) }
    is List<*> -> value.map { toPlain(it) }
    else -> value
}
