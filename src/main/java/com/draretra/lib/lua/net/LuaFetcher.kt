/*
 * Sends blocking GET and POST requests through OkHttp and returns the raw Response, or null on a
 * timeout or an error. Two lazily built base clients both carry LuaLogInterceptor. One follows
 * redirects and one does not. obtainOkHttpClient copies one of them for each call and may add a
 * call timeout. Each request runs on its own single-thread executor, so the caller can wait with
 * the same timeout. When that wait expires, the call and the task are cancelled, and the finally
 * block shuts the executor down on every path.
 */
package com.draretra.lib.lua.net

import android.util.Log
import com.draretra.lib.lua.utils.Logger
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 提供网络请求的封装，基于OkHttp。
 */
object LuaFetcher {

    /**
     * Built on first use; clients made from it with newBuilder share its connection pool and
     * interceptor.
     */
    private val defaultClient: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(LuaLogInterceptor()).build() }

    /**
     * Turns off both plain and HTTP-to-HTTPS redirects, so a 3xx response is returned to the
     * caller unchanged.
     */
    private val noRedirectsClient: OkHttpClient by lazy {
        OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(LuaLogInterceptor())
            .build()
    }

    /**
     * Builds a fresh client for each request. The timeout is in milliseconds, as in the wait of
     * get and post; a null, zero or negative timeout leaves the base client's call timeout unchanged.
     */
    private fun obtainOkHttpClient(followRedirects: Boolean, timeout: Long?): OkHttpClient {
        val builder = if (followRedirects) defaultClient.newBuilder() else noRedirectsClient.newBuilder()
        if (timeout != null && timeout > 0) builder.callTimeout(timeout, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    /**
     * Headers are added with addHeader, so a repeated name keeps every value. Keys and values go
     * through toString, so a null value is sent as the text null.
     */
    fun get(
        url: String,
        headers: Map<*, *>?,
        followRedirects: Boolean,
        timeout: Long? = null
    ): Response? {
        val requestBuilder = Request.Builder()
        headers?.entries?.forEach {
            requestBuilder.addHeader(it.key.toString(), it.value.toString())
        }
        val request = requestBuilder.get()
            .url(url)
            .build()
        val okHttpClient = obtainOkHttpClient(followRedirects, timeout)
        val call = okHttpClient.newCall(request)
        val executor = Executors.newSingleThreadExecutor()
        // The call runs on the executor thread so that task.get can bound the wait. With a timeout
        // of 300, both the OkHttp call timeout and this wait are 300 ms.
        val task = executor.submit(Callable { call.execute() })
        return try {
            // A null timeout waits here with no limit.
            if (timeout != null) task.get(timeout, TimeUnit.MILLISECONDS) else task.get()
        } catch (timeoutEx: TimeoutException) {
            // Cancelling the call aborts the HTTP exchange, and task.cancel(true) interrupts the
            // executor thread that is blocked in execute.
            call.cancel()
            task.cancel(true)
            Logger.w("LuaBridge-", "get timeout $url")
            return null
        } catch (ex: Exception) {
            ex.printStackTrace()
            Logger.w("LuaBridge-", "get error = ${ex.message} $url")
            null
        } finally {
            // shutdownNow runs on the success, timeout and error paths alike, so no executor
            // thread outlives the call.
            executor.shutdownNow()
        }
    }

    fun post(
        url: String?,
        json: String?,
        headers: Map<*, *>?,
        followRedirects: Boolean,
        timeout: Long? = null
    ): Response? {
        // Only a null or empty url aborts here; an empty body is replaced below.
        if (url.isNullOrEmpty()) {
            Logger.w("LuaBridge-", "post url || postData is null")
            return null
        }
        // A null or empty json is sent as the fixed text test, so the body is never empty.
        val innerData = if (json.isNullOrEmpty()) "test" else json
        // Only the exact spellings content-type and Content-Type are looked up. A value that is
        // not a String throws ClassCastException here, before any request is made.
        var contentType = headers?.get("content-type") as String?
        if (contentType == null)
            contentType = headers?.get("Content-Type") as String?
        Logger.d("LuaBridge-", "post content-type: $contentType")
        // A missing or unparsable type leaves the body with no media type. Any Content-Type header
        // in the map is still sent.
        val media = if (contentType != null) contentType.toMediaTypeOrNull() else null
        // Audio types send the text as UTF-8 bytes. Other types use String.toRequestBody, which
        // encodes with the charset named in the media type, or with UTF-8.
        val body = if (contentType != null && contentType.startsWith("audio")) {
            innerData.encodeToByteArray().toRequestBody(media)
        } else {
            innerData.toRequestBody(media)
        }
        val builder = Request.Builder()
        // Every map entry becomes a header, including the content type already used for the body.
        headers?.forEach {
            builder.addHeader(it.key.toString(), it.value.toString())
        }
        val request = builder
            .url(url)
            .post(body)
            .build()  //创建Request 对象。
        val okHttpClient = obtainOkHttpClient(followRedirects, timeout)
        val call = okHttpClient.newCall(request)
        Log.d("LuaBridge-", "post-header: ${request.headers}")
        val executor = Executors.newSingleThreadExecutor()
        val task = executor.submit(Callable { call.execute() })
        return try {
            if (timeout != null) task.get(timeout, TimeUnit.MILLISECONDS) else task.get()
        } catch (timeoutEx: TimeoutException) {
            call.cancel()
            task.cancel(true)
            Logger.w("LuaBridge-", "get timeout $url")
            return null
        } catch (ex: Exception) {
            Logger.w("LuaBridge-", "post error = ${ex.message} $url")
            ex.printStackTrace()
            null
        } finally {
            executor.shutdownNow()
        }

    }

    /**
     * Matches by substring and ignores case only as far as the value's own spelling. For example,
     * application/json; charset=utf-8 and text/plain both give true, while null or empty gives
     * false.
     */
    private fun isStringContentType(contentType: String?): Boolean {
        if (contentType.isNullOrEmpty()) return false
        return contentType.contains("json")
                || contentType.contains("xml")
                || contentType.contains("text")
                || contentType.contains("www-form-urlencoded")
                || contentType.contains("html")
    }

}
