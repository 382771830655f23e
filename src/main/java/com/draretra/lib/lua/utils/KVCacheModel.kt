package com.draretra.lib.lua.utils

import com.tencent.mmkv.MMKV

/**
 * A named key-value store on MMKV (MMKV.initialize must have run). Values are strings.
 */
class KVCacheModel(id: String) {
    private val mmkv: MMKV = MMKV.mmkvWithID(id)

    fun put(key: String, value: String): Boolean = mmkv.encode(key, value)

    fun get(key: String): String? = mmkv.decodeString(key)

    fun contains(key: String): Boolean = mmkv.containsKey(key)

    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    fun clearAll() {
        mmkv.clearAll()
    }
}
