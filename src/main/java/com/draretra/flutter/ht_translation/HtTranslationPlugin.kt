/*
 * Bridges Flutter calls on the "ht_translation" method channel to the native speech and
 * translation SDK, and pushes continuous-assessment events back to Flutter. onAttachedToEngine
 * must run first, because it creates both channels and stores the Application and initialises
 * MMKV, which later handlers rely on. onMethodCall checks the arguments and answers with a
 * negative error code when a required one is missing. Otherwise it launches the work on MainScope,
 * so replies and events are posted on the main dispatcher. Continuous recognition and continuous
 * assessment share the widget fields, and either start method refuses while either field is set.
 * luaSetup initialises EngineSDK with logger and reporting hooks that call back into this plugin.
 */
package com.draretra.flutter.ht_translation

import android.app.Application
import android.os.Build
import android.util.Log
import com.google.gson.GsonBuilder
import com.draretra.lib.lua.azure.assessment.MicroPronAssessment
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.ServiceTrackListener
import com.draretra.lib.lua.core.TranslationApi
import com.draretra.lib.lua.log.ILogger
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Flutter 与原生 Lua SDK 的桥接层。
 *
 * 这个类只做四类事情：
 * 1. 从 Flutter MethodChannel / EventChannel 接收调用；
 * 2. 把调用转发给 TranslationApi 或持续识别/评估组件；
 * 3. 把结果再封装成 JSON/Map 返回给 Flutter；
 * 4. 给 Flutter 推送连续识别和连续评估事件。
 */
class HtTranslationPlugin: FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
  /**
   * Holds the handle returned by startMicroAssessment so stopRecognize can pass it to
   * stopMicroAssessment. The result callback sets it to null after it replies.
   */
  private var cacheMicroPronAssessment: MicroPronAssessment? = null

  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  internal lateinit var channel : MethodChannel

  private lateinit var eventChannel : EventChannel

  /**
   * Set by onListen and cleared by onCancel and detach. While it is null, emitted events are not
   * sent on the event channel, but the method-channel copy in emitContinuousAssessmentEvent is
   * still sent.
   */
  internal var eventSink: EventChannel.EventSink? = null
  private var continuousAssessmentWidget: PluginContinuousAssessmentWidget? = null
  /**
   * Acts as the gate for assessment events: emitContinuousAssessmentEvent returns early while it
   * is null, so events outside a session are dropped.
   */
  private var continuousAssessmentSessionId: String? = null
  /**
   * Reset to 0 by each startContinuousAssessment and raised before each emitted event, so the
   * first event of a session carries sequence 1.
   */
  private var continuousAssessmentSequence = 0L
  private val tag = "HtTranslationPlugin"

  private lateinit var application: Application

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ht_translation")
    channel.setMethodCallHandler(this)
    eventChannel  = EventChannel(flutterPluginBinding.binaryMessenger, "ht_translation_event")
    eventChannel.setStreamHandler(this)

    // If the binding's application context is not an Application, this cast throws during attach.
    application = flutterPluginBinding.applicationContext as Application
    MMKV.initialize(flutterPluginBinding.applicationContext)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // Dropping the sink first means any event emitted while the widgets below shut down goes out
    // only through channel.invokeMethod.
    eventSink = null
    continuousSTTWidget?.stop()
    continuousSTTWidget = null
    // Flutter 引擎销毁时，同时停止原生侧的连续识别和连续评估。
    continuousAssessmentWidget?.stop(reason = "destroy", discardResult = true)
    continuousAssessmentWidget = null
    // With the session id cleared, late callbacks from the stopped assessment widget emit nothing.
    continuousAssessmentSessionId = null
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    Log.i(tag, "监听语音识别$events,$arguments")
    // Only one sink is kept, so a new listen replaces the previous one.
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    Log.i(tag, "移除监听语音识别$arguments")
    eventSink = null
  }

  // onMethodCall 是 Flutter 调用原生的统一入口，按 method 分发到具体业务函数。
  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.i(tag, "onMethodCall method:${call.method}")
    // The three stop and cancel entries take only the result. Any name not listed here is answered
    // with notImplemented.
    when(call.method) {
      "luaSetup" -> doLuaInit(call, result)
      "stt" -> doSTT(call, result)
      "recognizeFromMicroPhone" -> doVoiceTestRecognizerAsync(call, result)
      "voiceTestRecognizer" -> doVoiceTestRecognizer(call, result)
      "stopRecognize" -> stopRecognize(call, result)
      "transliterate" -> doTransliterate(call, result)
      "tts" -> doTTS(call, result)
      "translate" -> doTranslate(call, result)
      "startContinuousRecognition" -> startContinuousRecognition(call, result)
      "stopContinuousRecognition" -> stopContinuousRecognition(result)
      "pauseContinuousRecognition" -> pauseContinuousRecognition(call, result)
      "resumeContinuousRecognition" -> resumeContinuousRecognition(call, result)
      "startContinuousAssessment" -> startContinuousAssessment(call, result)
      "stopContinuousAssessment" -> stopContinuousAssessment(result)
      "cancelContinuousAssessment" -> cancelContinuousAssessment(result)
      "getPlatformVersion" -> {
        // Replies with the OS release string, for example "Android 14".
        result.success("Android ${Build.VERSION.RELEASE}")
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Non-null from the moment a start is accepted. Because it is set before the native start
   * finishes, a second start made during startup is already rejected.
   */
  internal var continuousSTTWidget: PluginSTTWidget? = null

  private fun startContinuousRecognition(call: MethodCall, result: Result) {
    if (continuousSTTWidget != null) {
      // Both conflicts use code "-21" and differ only in the message, so Flutter must read the
      // message to tell them apart.
      result.error("-21", "task is running, please stop it first", null)
      return
    }
    if (continuousAssessmentWidget != null) {
      result.error("-21", "SESSION_ALREADY_ACTIVE", null)
      return
    }
    val tLang = call.argument<String>("targetLang")
    // endSilenceTimeoutMs is read as a String, may be null, and is passed to the widget unchanged.
    val endSilenceTimeoutMs = call.argument<String>("endSilenceTimeoutMs")
    if (tLang == null) {
      result.error("-4", "targetLang is null", null)
      return
    }
    val widget = PluginSTTWidget(tLang, endSilenceTimeoutMs)
    continuousSTTWidget = widget
    // Each callback is posted through MainScope, so the Flutter reply and events are sent on the
    // main dispatcher whatever thread the widget calls from. Only onStarted and onStartFailed deal
    // with the pending result.
    widget.startContinuousRecognition(
      onReady = {
        MainScope().launch {
          continuousRecognitionReady()
        }
      },
      onText = { text ->
        MainScope().launch {
          continuousRecognitionText(text)
        }
      },
      onResult = { reason, text, audioPath ->
        MainScope().launch {
          continuousRecognitionResult(text, reason, audioPath)
        }
      },
      onError = { error ->
        MainScope().launch {
          continuousRecognitionError(error)
        }
      },
      onStarted = {
        MainScope().launch {
          result.success(null)
        }
      },
      onStartFailed = { message ->
        MainScope().launch {
          continuousRecognitionStartFailed(result, message)
        }
      }
    )
  }

  /**
   * Replies success even when no session exists, so repeated stops do no harm.
   */
  private fun stopContinuousRecognition(result: Result) {
    MainScope().launch {
      continuousSTTWidget?.stop()
      continuousSTTWidget = null
      result.success(null)
    }
  }

  /**
   * Pause here, and resume below, reply success even with no active session, because the safe call
   * simply skips the widget.
   */
  private fun pauseContinuousRecognition(call: MethodCall, result: Result) {
    MainScope().launch {
      continuousSTTWidget?.pauseContinuousRecognition()
      result.success(null)
    }
  }

  private fun resumeContinuousRecognition(call: MethodCall, result: Result) {
    MainScope().launch {
      continuousSTTWidget?.resumeContinuousRecognition()
      result.success(null)
    }
  }

  private fun startContinuousAssessment(call: MethodCall, result: Result) {
    if (continuousSTTWidget != null || continuousAssessmentWidget != null) {
      // 不支持 STT continuous 和 pronAssessment continuous 同时激活。
      result.error("-21", "SESSION_ALREADY_ACTIVE", null)
      return
    }
    val targetLang = call.argument<String>("targetLang")
    val endSilenceTimeoutMs = call.argument<String>("endSilenceTimeoutMs")
    if (targetLang == null) {
      result.error("-4", "targetLang is null", null)
      return
    }
    val serviceScenario = call.argument<String>("serviceScenario") ?: "Unknown"
    // When Flutter gives no sessionId, one is built from "android-" and the current epoch
    // milliseconds.
    val sessionId = call.argument<String>("sessionId") ?: "android-${System.currentTimeMillis()}"
    // A Flutter Result may be answered only once. The first of onStart or onFailure to flip this
    // flag replies, and the other skips its reply.
    val didComplete = AtomicBoolean(false)
    // The id is set before the widget starts, so the onStart event is not dropped by the early
    // return in emitContinuousAssessmentEvent.
    continuousAssessmentSessionId = sessionId
    continuousAssessmentSequence = 0
    // 调用结果要等原生 SDK 真正启动后才返回，并为后续事件绑定 sessionId。
    val widget = PluginContinuousAssessmentWidget(
      targetLang,
      endSilenceTimeoutMs,
      serviceScenario = serviceScenario,
      cacheDir = application.cacheDir,
    )
    continuousAssessmentWidget = widget
    // In onError the terminal event is emitted before the fields are cleared.
    // emitContinuousAssessmentEvent reads the session id synchronously, so reversing the order
    // would drop that event.
    widget.startContinuousAssessment(
      onStart = {
        Log.i(tag, "startContinuousAssessment native ready sessionId:$sessionId")
        emitContinuousAssessmentEvent("onStart")
        if (didComplete.compareAndSet(false, true)) {
          MainScope().launch {
            result.success(mapOf("sessionId" to sessionId, "status" to "started"))
          }
        }
      },
      onRecognizing = { text ->
        emitContinuousAssessmentEvent("onRecognizing", mapOf("interimText" to text))
      },
      onRecognized = { reason, text, audioPath ->
        emitContinuousAssessmentEvent(
          "onRecognized",
          mapOf(
            "segmentText" to text,
            "reason" to reason,
            "audioPath" to audioPath,
          ),
        )
      },
      onError = { error ->
        emitContinuousAssessmentEvent(
          "onError",
          mapOf("code" to "AZURE_CANCELED", "message" to error),
          terminal = true,
        )
        continuousAssessmentWidget = null
        continuousAssessmentSessionId = null
      },
      onSuccess = {
        Log.i(tag, "startContinuousAssessment sdk start requested sessionId:$sessionId")
      },
      onFailure = { message ->
        continuousAssessmentWidget = null
        continuousAssessmentSessionId = null
        if (didComplete.compareAndSet(false, true)) {
          // onFailure clears the session state before replying and emits no event.
          MainScope().launch {
            result.error("-1", message, null)
          }
        }
      },
    )
  }

  private fun stopContinuousAssessment(result: Result) {
    MainScope().launch {
      // The widget is copied to a local so that the finally block can clear the fields on both the
      // success path and the exception path.
      val widget = continuousAssessmentWidget
      if (widget == null) {
        Log.i(tag, "stopContinuousAssessment ignored: widget is null")
        result.success(null)
        return@launch
      }
      try {
        Log.i(tag, "stopContinuousAssessment start")
        // stop 返回最终结果，成功后再把最终结果交给 Flutter。
        val finalResult = widget.stop(reason = "stop", discardResult = false)
        // Both casts are safe casts and give null when the key is missing. The assessment map and
        // the pronunciation scores are read only for the log line below.
        val assessment = finalResult["assessment"] as? Map<*, *>
        val pronScores = assessment?.get("PronunciationAssessment") as? Map<*, *>
        Log.i(
          tag,
          "stopContinuousAssessment success transcriptLength:${(finalResult["finalTranscript"] as? String)?.length ?: 0} assessmentStatus:${finalResult["assessmentStatus"]} assessmentKeys:${assessment?.keys} pronScores:$pronScores",
        )
        // Flutter receives the final map before the onStop event is emitted. The session id is
        // still set at that point, because the finally block runs afterwards.
        result.success(finalResult)
        emitContinuousAssessmentEvent("onStop", mapOf("reason" to "stop"), true)
      } catch (e: Exception) {
        Log.e(tag, "stopContinuousAssessment error:${e.message}")
        result.error("-1", e.message ?: "stopContinuousAssessment error", null)
        // On failure Flutter gets error "-1", followed by a terminal onError event with code
        // STOP_FAILED. The session id is still set, so this event is delivered.
        emitContinuousAssessmentEvent(
          "onError",
          mapOf("code" to "STOP_FAILED", "message" to (e.message ?: "stop failed")),
          terminal = true,
        )
      } finally {
        // Clears the fields only after both paths have emitted, which keeps their events from
        // being dropped.
        continuousAssessmentWidget = null
        continuousAssessmentSessionId = null
      }
    }
  }

  private fun cancelContinuousAssessment(result: Result) {
    MainScope().launch {
      val widget = continuousAssessmentWidget
      if (widget == null) {
        result.success(null)
        return@launch
      }
      // cancel 直接停止并丢弃结果，不等待最终结果。
      widget.stop(reason = "cancel", discardResult = true)
      // Emitted before the fields are cleared on the next lines. Otherwise the early return on a
      // null session id would swallow this terminal event.
      emitContinuousAssessmentEvent("onStop", mapOf("reason" to "cancel"), terminal = true)
      continuousAssessmentWidget = null
      continuousAssessmentSessionId = null
      result.success(null)
    }
  }

  /**
   * Wraps each event in a fixed envelope with schema version, feature, session id, sequence,
   * timestamp, platform, event name and terminal flag. The payload is merged in with putAll, so a
   * payload key with the same name overrides the envelope value.
   */
  private fun emitContinuousAssessmentEvent(
    event: String,
    payload: Map<String, Any?> = emptyMap(),
    terminal: Boolean = false,
  ) {
    // The sequence is raised here on the caller's thread before the coroutine is queued, so
    // numbers follow call order, not delivery order.
    val sessionId = continuousAssessmentSessionId ?: return
    continuousAssessmentSequence += 1
    val body = mutableMapOf<String, Any?>(
      "schemaVersion" to 1,
      "feature" to "continuousPronAssessment",
      "sessionId" to sessionId,
      "sequence" to continuousAssessmentSequence,
      "timestampMs" to System.currentTimeMillis(),
      "platform" to "android",
      "event" to event,
      "terminal" to terminal,
    )
    body.putAll(payload)
    MainScope().launch {
      // Interim onRecognizing events are not logged. The other events log their name, sequence and
      // whether a sink exists.
      if (event != "onRecognizing") {
        Log.i(
          tag,
          "emitContinuousAssessmentEvent event:$event sessionId:$sessionId sequence:${body["sequence"]} hasEventSink:${eventSink != null}",
        )
      }
      // Flutter 侧 EventChannel listener 必须先 listen，否则无法接收该事件。
      eventSink?.success(body)
      // The same body also goes out as a "continuousPronAssessmentEvent" method call, which
      // reaches Flutter whether or not an event-channel listener is attached.
      channel.invokeMethod("continuousPronAssessmentEvent", body)
    }
  }

  /**
   * Here text is optional and passed through as it is. The first callback parses the SDK's JSON
   * into a Map with Gson and logs any parse error. The second callback tells Flutter
   * "startRecognize".
   */
  private fun doVoiceTestRecognizerAsync(call: MethodCall, result: Result) {
    val text = call.argument<String>("text")
    val targetLang = call.argument<String>("targetLang")
    if (targetLang == null) {
      result.error("-4", "targetLang is null", null)
      return
    }
    val serviceScenario = call.argument<String>("serviceScenario") ?: "Unknown"
    MainScope().launch {
      val assessment = TranslationApi.startMicroAssessment(text, targetLang, serviceScenario, { json ->
        try {
          result.success(GsonBuilder().create().fromJson(json, Map::class.java))
          cacheMicroPronAssessment = null
        } catch (e: Exception) {
          Log.i(tag, "doVoiceTestRecognizerAsync error:${e.message}")
        }
      }, {
        channel.invokeMethod("startRecognize", null)
      })
      // Stores the handle once startMicroAssessment returns, for use by stopRecognize.
      cacheMicroPronAssessment = assessment
    }
  }

  private fun stopRecognize(call: MethodCall, result: Result) {
    MainScope().launch {
      // Passes whatever handle is cached, which may be null if no assessment was started or the
      // last one already replied.
      TranslationApi.stopMicroAssessment(cacheMicroPronAssessment)
      result.success(null)
    }
  }

  /**
   * Checks voicePath (code -3), then targetLang (-4), then text (-2). The first missing argument
   * decides the error.
   */
  private fun doVoiceTestRecognizer(call: MethodCall, result: Result) {
    val voicePath = call.argument<String>("voicePath")
    if (voicePath == null) {
      result.error("-3", "voice path is null", null)
      return
    }
    val targetLang = call.argument<String>("targetLang")
    if (targetLang == null) {
      result.error("-4", "targetLang is null", null)
      return
    }
    val text = call.argument<String>("text")
    if (text == null) {
      result.error("-2", "no text", null)
      return
    }
    val serviceScenario = call.argument<String>("serviceScenario") ?: "Unknown"
    // The timestamp is taken before the coroutine is queued and is handed to
    // runVoiceTestRecognizer.
    val startTs = System.currentTimeMillis()
    MainScope().launch {
      runVoiceTestRecognizer(voicePath, result, text, targetLang, serviceScenario, startTs)
    }
  }

  private fun doSTT(call: MethodCall, result: Result) {
    val audioPath = call.argument<String>("audioPath")
    if (audioPath == null) {
      result.error("-3", "audio path is null", null)
      return
    }
    val tLang = call.argument<String>("targetLang")
    if (tLang == null) {
      result.error("-4", "targetLang is null", null)
      return
    }
    // duration defaults to 0 when Flutter omits it.
    val duration = call.argument<Int>("duration")?:0
    val serviceScenario =
      call.argument<String>("serviceScenario") ?: "Unknown"
    MainScope().launch {
      runSTT(audioPath, tLang, duration, serviceScenario, result)
    }

  }

  private fun doTTS(call: MethodCall, result: Result) {
    val text = call.argument<String>("text")
    if (text == null) {
      result.error("-2", "no text", null)
      return
    }
    // Unlike STT, targetLang is optional here and defaults to "en".
    val tLang = call.argument<String>("targetLang")?:"en"

    val serviceScenario =
      call.argument<String>("serviceScenario") ?: "Unknown"
    val voiceName =
      call.argument<String>("voiceName")
    // voiceRate defaults to 1.0, engine defaults to an empty string, and voiceName may stay null
    // when passed to runTTS.
    val rate = call.argument<Double>("voiceRate")?:1.0
    val engine = call.argument<String>("engine")?:""

    Log.i(tag, "doTTS text:$text targetLang:$tLang serviceScenario: $serviceScenario voiceName: $voiceName engine: $engine")
    val startTs = System.currentTimeMillis()
    MainScope().launch {
      runTTS(
        text,
        tLang,
        serviceScenario,
        voiceName,
        rate,
        engine,
        startTs,
        result
      )
    }
  }

  private fun doTranslate(call: MethodCall, result: Result) {
    val text = call.argument<String>("text")
    if (text == null) {
      result.error("-2", "no text", null)
      return
    }
    // Same defaults as TTS: a missing targetLang becomes "en" and a missing serviceScenario
    // becomes "Unknown".
    val tLang = call.argument<String>("targetLang")?:"en"

    val serviceScenario =
      call.argument<String>("serviceScenario") ?: "Unknown"

    Log.i(tag, "translate text:$text targetLang:$tLang serviceScenario: $serviceScenario")

    MainScope().launch {
      runTranslate(
        text,
        tLang,
        serviceScenario,
        result
      )
    }
  }

  /**
   * Only text is required. No language argument is read for transliteration.
   */
  private fun doTransliterate(call: MethodCall, result: Result) {
    val text = call.argument<String>("text")
    if (text == null) {
      result.error("-2", "no text", null)
      return
    }

    val serviceScenario =
      call.argument<String>("serviceScenario") ?: "Unknown"
    Log.i(tag, "transliterate text:$text , serviceScenario: $serviceScenario")

    MainScope().launch {
      runTransliterate(
        text,
        serviceScenario,
        result
      )
    }

  }

  /**
   * Posts to MainScope so the SDK logger can call it from any thread. The tag parameter shadows
   * the class's own tag field.
   */
  private fun handleLocalLog(method: String, tag: String, msg: String?, e: String?) {
    MainScope().launch {
      writeLocalLog(method, tag, msg, e,this@HtTranslationPlugin)
    }
  }

  /**
   * Returns an empty string for null. Otherwise it returns the full printStackTrace text,
   * including any cause chain.
   */
  private fun getTrace(e: Throwable?): String {
    if (e == null) {
      return ""
    }
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    e.printStackTrace(printWriter)
    return stringWriter.buffer.toString()
  }

  /**
   * url and pub are both required and share error code "-1", with an empty details string.
   */
  private fun doLuaInit(call: MethodCall, result: Result) {
    val url = call.argument<String>("url")
    if (url == null) {
      result.error("-1", "no url", "")
      return
    }
    val pub = call.argument<String>("pub")
    if (pub == null) {
      result.error("-1", "no pub", "")
      return
    }
    val debugMode = call.argument<Boolean>("debugMode") ?: false
    // Optional. It is passed to setMsSpeechLogPath only when Flutter provides it.
    val speechLogPath = call.argument<String>("speechLogPath")

    // 这里把 Android 原生日志、应用信息、Lua 上报和服务追踪注册给 EngineSDK。
    EngineSDK.initSDK(
      application,
      EngineSDK.Builder().apply {
        setEnvHandler(createEnvHandler(url, pub))
        // Each override first calls the interface's default method. The i, w and e overrides then
        // copy the message to handleLocalLog, while d is not copied.
        setLogger(object: ILogger {
          override fun d(tag: String?, msg: String?) {
            super.d(tag, msg)
          }

          override fun i(tag: String, msg: String) {
            super.i(tag, msg)
            handleLocalLog("i", tag, msg, null)
          }

          override fun w(tag: String, msg: String) {
            super.w(tag, msg)
            handleLocalLog("w", tag, msg, null)
          }

          override fun e(tag: String, msg: String) {
            super.e(tag, msg)
            handleLocalLog("e", tag, msg, null)
          }

          // This variant sends the throwable's stack trace text as the error argument of the local
          // log.
          override fun e(tag: String, msg: String?, e: Throwable) {
            super.e(tag, msg, e)
            handleLocalLog("e", tag, msg, getTrace(e))
          }
        })
        setAppInfoHandler(createAppInfoHandler(call))
        setLuaReportHttpListener(object : LuaReportHttpListener {
          override fun onExecute(result: Map<*, *>) {
            // reportLuaExecute runs in a queued coroutine, so the log line below is usually
            // written before the report runs.
            MainScope().launch {
              reportLuaExecute(this@HtTranslationPlugin, result)
            }
            Log.i(tag, "lua report onExecute: $result")
          }
        })
        setServiceTrackListener(object : ServiceTrackListener {
          // Service-track data is forwarded the same way: the report is queued on MainScope and
          // the data is logged right away.
          override fun onTrack(data: JSONObject) {
            MainScope().launch {
              reportServiceTrack(data, this@HtTranslationPlugin)
            }
            Log.i(tag, "onTrack: $data")
          }

        })
        setDebugMode(debugMode)
        if (speechLogPath != null) {
          setMsSpeechLogPath(speechLogPath)
        }
      }
    )

    // This runs after initSDK has returned, so afterLuaInit sees an initialised SDK; Flutter is
    // answered once the engine load has been tried.
    MainScope().launch {
      afterLuaInit()
      result.success(null)
    }
  }

}
