/*
 * Lets Lua scripts make HTTP calls. onExecute reads up to seven positional Lua arguments and picks
 * the GET or POST path. Each path calls LuaFetcher and packs the Response into a map with "code",
 * "header" and "body" keys, wrapped in a LuaValue. Both request methods split on the status in the
 * same three ways: 200, 429, and everything else, including no response at all. Header names are
 * lowercased by obtainHeaders before they reach Lua, and a 429 on a url holding the fixed marker
 * substring also sets the shared 429 flag in LuaCallMethod.
 */
package com.draretra.lib.lua.bridge.module

import android.util.Base64
import android.util.Log

import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import cn.vimfung.luascriptcore.LuaValueType

import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.log.LogUtils
import com.draretra.lib.lua.net.LuaFetcher
import com.draretra.lib.lua.utils.Logger

import java.util.Locale

import okhttp3.Headers
import okhttp3.Response

/*
 *
 * Lua arguments: (urlString, method, data, header, timeout, redirect, bodyEncode)
 *
 * @param urlString url string
 * @param method string "GET" does a GET request, anything else a POST request
 * @param data http request data
 * @param header http request header
 * @param timeout timeout default 20 unit second
 * @param redirect "nofollow" or other , not follow redirect, in other words: follow redirect
 * @param bodyEncode "base64" or other, "base64" denotes need encoding to base64 string, other denotes not need encoding body.
 * return a map with "code", "header" and "body", or null when the url is missing.
 *
 */
class LuaHttp(val listenerLuaReport: LuaReportHttpListener?) : LuaMethodHandler {

    /**
     * Returns null for a null argument array or fewer than five arguments. It also returns null
     * when the first argument is not a string, because verifyUrl then rejects the null url.
     * Otherwise it returns whatever map the chosen request method builds.
     */
    override fun onExecute(arguments: Array<LuaValue>?): LuaValue? {
        if (arguments == null) {
            return null
        }

        Log.d("LuaBridge-", "LuaHttp::onExecute() threadName:" + Thread.currentThread().name)

        var result: LuaValue? = null
        // An argument of the wrong Lua type is not an error; it silently keeps its default (null,
        // or 20 for the timeout), so a numeric url leads to a null url.
        if (arguments.size >= 5) {
            //url，method，post data，instantHeader，timeout
            var url: String? = null
            if (arguments[0].valueType() == LuaValueType.String) {
                url = arguments[0].toString()
            }

            var method: String? = null
            if (arguments[1].valueType() == LuaValueType.String) {
                method = arguments[1].toString()
            }

            var postData: String? = null
            if (arguments[2].valueType() == LuaValueType.String) {
                postData = arguments[2].toString()
            }

            var instantHeader: Map<String, Any>? = null
            if (arguments[3].valueType() == LuaValueType.Map) {
                instantHeader = arguments[3].toMap()
            }

            var timeout = 20L
            if (arguments[4].valueType() == LuaValueType.Number) {
                // The timeout stays in the caller's unit here and is multiplied by 1000 only when
                // passed on, so the default 20 reaches LuaFetcher as 20000.
                timeout = arguments[4].toInteger()
            }

            // Arguments six and seven are optional. Only the exact string "nofollow" turns
            // redirects off, so nil, "NOFOLLOW" or any other value keeps following them.
            var redirect : String? = null
            if (arguments.size > 5 && arguments[5].valueType() == LuaValueType.String) {
                redirect = arguments[5].toString()
            }
            // default is follow , param equals "nofollow" , not follow
            val followRedirects = redirect != "nofollow"

            var bodyEncode : String? = null
            if (arguments.size > 6 && arguments[6].valueType() == LuaValueType.String) {
                bodyEncode = arguments[6].toString()
            }

            LogUtils.i(
                "LuaBridge-",
                "LuaHttp::onExecute() url:$url  method:$method postData:$postData headers:$instantHeader timeout:$timeout" +
                        "follow:$redirect bodyEncode:$bodyEncode followRedirects:$followRedirects"
            )

            // The comparison is case-sensitive, so "get", "Get" or a nil method all take the POST
            // path.
            if (method == "GET") {
                result = requestGet(url,postData,instantHeader,timeout*1000,followRedirects,bodyEncode)
                Logger.i("LuaBridge-", "LuaHttp::requestGet:$result")
            } else {
                result = requestPost(url,postData,instantHeader,timeout * 1000,followRedirects,bodyEncode)
                Logger.i("LuaBridge-", "LuaHttp::requestPost:$result")
            }
        }else{
            LogUtils.d("LuaBridge-", "LuaHttp::onExecute() arguments" + arguments)
        }

        return result
    }


    /**
     * Sends postData with the Lua headers. It returns null only when verifyUrl rejects the url;
     * otherwise it always returns a map, even when LuaFetcher gives no Response.
     */
    private fun requestPost(
        url: String?,
        postData: String?,
        instantHeader: Map<String, Any>?,
        timeout: Long,
        followRedirects: Boolean,
        bodyEncode: String?
    ): LuaValue? {
        var result: LuaValue? = null
        val mutableMap : MutableMap<String, Any> = hashMapOf<String, Any>()
        if (verifyUrl(url)) {
            Logger.i("LuaBridge-", "LuaHttp::requestPost() url = $url postData = $postData" + " headers = $instantHeader")
            val res: Response? = LuaFetcher.post(url, postData, instantHeader,followRedirects, timeout)
            val code = res?.code
            Logger.i("LuaBridge-", "LuaHttp::requestPost() code = $code")
            when {
                (res != null && code != null && code == 200) -> {
                    mutableMap["header"] = obtainHeaders(res.headers)
                    mutableMap["code"] = code
                    // With "base64", the raw bytes are read from the stream instead of being
                    // decoded as text, so binary bodies survive. Base64.DEFAULT wraps its output
                    // in lines, and the newlines are stripped to give one continuous string.
                    if (bodyEncode == "base64") {
                        val newData = Base64.encodeToString(res.body?.byteStream()?.readBytes(), Base64.DEFAULT)
                        mutableMap["body"] = newData.replace("\n","")
                    } else {
                        mutableMap["body"] = res.body?.string() ?: ""
                    }
                    result = LuaValue(mutableMap)
                }

                (res != null && code != null && code == 429 ) -> {
                    mutableMap["header"] = obtainHeaders(res.headers)

                    mutableMap["code"] = code
                    // Only urls containing "draretra" set the global 429 flag and replace the
                    // body with a fixed message. Other hosts pass the server body through.
                    when {
                        (url?.contains("draretra") == true) -> {
                            Logger.d("LuaHttp", "code is 429 ...")
                            LuaCallMethod.set429Code(true)
                            // The body is never read in this branch, so the Response is closed
                            // explicitly to release it. In the other branches, reading the body
                            // through string() closes it instead.
                            res.close()
                            mutableMap["body"] = LuaCallMethod.ERROR_429_MESSAGE
                            result = LuaValue(mutableMap)
                        }
                        else -> {
                            // Here a null body becomes the text "null", because toString is called
                            // on the nullable result; the GET path uses a different fallback.
                            mutableMap["body"] = res.body?.string().toString()
                            result = LuaValue(mutableMap)
                        }
                    }
                }
                else -> {
                    if (res != null) {
                        mutableMap["header"] = obtainHeaders(res.headers)
                    }
                    // No Response at all is reported as code -1 with the fixed body text and no
                    // "header" key. Any other status, for example 404 or 500, carries its real
                    // code, headers and body.
                    mutableMap["code"] = res?.code ?: -1
                    mutableMap["body"] = res?.body?.string() ?: "code not 200"
                    result = LuaValue(mutableMap)
                }
            }
        }
        return result
    }

    /**
     * Mirrors requestPost with the same three status branches. The url is forced non-null because
     * verifyUrl has just returned true for it.
     */
    private fun requestGet(
        url: String?,
        postData: String?,
        instantHeader: Map<String, Any>?,
        timeout: Long,
        followRedirects: Boolean,
        bodyEncode: String?
    ): LuaValue? {
        val mutableMap : MutableMap<String, Any> = hashMapOf<String, Any>()
        var result: LuaValue? = null
        if (verifyUrl(url)) {
            Logger.i("LuaBridge-","requestGet() url = $url" + " headers = $instantHeader")
            val res: Response? = LuaFetcher.get(url!!, instantHeader,followRedirects, timeout)
            val code = res?.code
            Logger.i("LuaBridge-","LuaHttp::requestGet() code = $code")

            when {
                (res != null && code != null && code == 200) -> {
                    mutableMap["code"] = code
                    mutableMap["header"] = obtainHeaders(res.headers)
                    if (bodyEncode == "base64") {
                        val newData = Base64.encodeToString(res.body?.byteStream()?.readBytes(), Base64.DEFAULT)
                        mutableMap["body"] = newData.replace("\n","")
                    } else {
                        mutableMap["body"] = res.body?.string() ?: ""
                    }
                    result = LuaValue(mutableMap)
                }

                (res != null && code != null && code == 429 ) -> {
                    mutableMap["code"] = code
                    mutableMap["header"] = obtainHeaders(res.headers)
                    when {
                        // The marker check on the url chooses between two outcomes: the fixed 429
                        // message plus the shared flag, or the server's own body, which falls back
                        // to "body is null".
                        url.contains("draretra") -> {
                            Logger.i("LuaHttp", "code is 429 ...")
                            LuaCallMethod.set429Code(true)
                            res.close()
                            mutableMap["body"] = LuaCallMethod.ERROR_429_MESSAGE
                            result = LuaValue(mutableMap)

                        }
                        else -> {
                            mutableMap["body"] = res.body?.string() ?: "body is null"
                            result = LuaValue(mutableMap)
                        }
                    }

                }
                else -> {
                    if (res != null) {
                        mutableMap["header"] = obtainHeaders(res.headers)
                    }
                    mutableMap["code"] = res?.code ?: -1
                    // The fallback text here differs from the POST path's "code not 200".
                    mutableMap["body"] = res?.body?.string() ?: "network is error ..."
                    result = LuaValue(mutableMap)
                }
            }

        }
        return result
    }

    /**
     * Builds a map with one value per header name. Keys are lowercased with Locale.ROOT, so a
     * lookup such as "content-type" works whatever case the server sent and is not affected by the
     * device locale. For a repeated header, headers[name] gives only the last value.
     */
    private fun obtainHeaders(headers: Headers): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        val names = headers.names()
        for (name in names) {
            map.put(name.lowercase(Locale.ROOT), headers[name] ?: "")
        }
        Logger.i("LuaBridge-", "obtainHeaders = $map")
        return map
    }

    /**
     * Only a null url is rejected; an empty or malformed string passes this check.
     */
    private fun verifyUrl(url: String?): Boolean {
        if (url == null) return false
        return true
    }

}
