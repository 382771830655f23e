/*
 * Logs each request's method, URL and headers, then runs it and logs the response code, URL,
 * method and up to 1000 characters of the body. The request body is written into a scratch buffer
 * and read back, but that text is not logged. The response body is fully buffered and a clone of
 * the buffer is read, so the response passed on still holds all of its bytes.
 */
package com.draretra.lib.lua.net

import com.draretra.lib.lua.utils.Logger
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okio.Buffer
import okio.BufferedSource

/**
 *  日志拦截器
 */
class LuaLogInterceptor : Interceptor {

    private val UTF8 = Charset.forName("UTF-8")

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBody = request.body

        //请求体不为null
        if (requestBody != null) {
            val buffer = Buffer()
            requestBody.writeTo(buffer)

            var charset: Charset = UTF8
            val rContentType = requestBody.contentType()
            if (rContentType != null) {
                // charset(UTF8) falls back to UTF-8 when the content type names no charset.
                charset = rContentType.charset(UTF8)!!
            }
            buffer.readString(charset)
        }
        Logger.d("LuaBridge-", "发送请求: method：${request.method}\nurl：${request.url}\n请求头：${request.headers}")

        val startNs = System.nanoTime()
        val response = chain.proceed(request)
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)

        val responseBody = response.body
        val source = (responseBody?.source() ?: "") as BufferedSource
        // Asking for Long.MAX_VALUE bytes loads the whole body into the source's buffer without
        // consuming it.
        source.request(Long.MAX_VALUE)
        val buffer = source.buffer

        var charset: Charset = UTF8
        val cType = responseBody?.contentType()
        if (cType != null) {
            try {
                // An unknown charset name keeps UTF-8 and only prints the stack trace.
                charset = cType.charset(UTF8)!!
            } catch (e: UnsupportedCharsetException) {
                e.printStackTrace()
            }
        }

        var responseBodyString = buffer.clone().readString(charset)
        // The cut counts UTF-16 chars, so a 2500-char body logs its first 1000 chars.
        if (responseBodyString.length > 1000) {
            responseBodyString = responseBodyString.substring(0, 1000)
        }

        Logger.d("LuaBridge-", "收到响应: code:" + response.code + "\n" + "请求url：" + response.request.url + "\n" +
                "请求method：" + response.request.method + "\n" +
                "Response: " + responseBodyString)
        return response
    }

}
