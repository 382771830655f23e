package com.draretra.base.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Gson reading; malformed JSON gives null rather than an exception.
 */
object JsonUtils {
    val gson: Gson = Gson()

    fun <T> fromJson(json: String?, clazz: Class<T>): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }

    /** For generic types, e.g. fromJson<Map<String, Any?>>(json); JSON numbers become Double. */
    inline fun <reified T> fromJson(json: String?): T? {
        if (json.isNullOrEmpty()) return null
        return try {
            gson.fromJson<T>(json, object : TypeToken<T>() {}.type)
        } catch (e: Exception) {
            null
        }
    }
}
