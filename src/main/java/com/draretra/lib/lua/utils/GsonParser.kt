package com.draretra.lib.lua.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * One shared Gson for turning results into JSON text.
 */
class GsonParser private constructor() {
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /** JSON of any object; null gives "null". */
    fun toJsonString(any: Any?): String = gson.toJson(any)

    object Provider {
        private val parser by lazy { GsonParser() }

        fun getInstance(): GsonParser = parser
    }
}
