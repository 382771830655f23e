package com.draretra.lib.lua.utils

/**
 * The Lua engine's own persistent cache (the Lua cache module's read/write/exists/remove), kept in
 * its own MMKV store apart from the result cache.
 */
object TransDiskCache {
    private const val TAG = "TransDiskCache"
    private const val CACHE_ID = "lua_disk_cache"

    private val cache by lazy { KVCacheModel(CACHE_ID) }

    fun writeToDisk(key: String, value: String): Boolean {
        return try {
            cache.put(key, value)
        } catch (e: Exception) {
            Logger.e(TAG, "writeToDisk error:${e.message}")
            false
        }
    }

    /** The stored value, or null when the key is absent. */
    fun readFromDisk(key: String): String? {
        return try {
            cache.get(key)
        } catch (e: Exception) {
            Logger.e(TAG, "readFromDisk error:${e.message}")
            null
        }
    }

    fun existsKey(key: String): Boolean {
        return try {
            cache.contains(key)
        } catch (e: Exception) {
            Logger.e(TAG, "existsKey error:${e.message}")
            false
        }
    }

    /** True when the key was there and is now gone. */
    fun removeCache(key: String): Boolean {
        return try {
            val existed = cache.contains(key)
            cache.remove(key)
            existed
        } catch (e: Exception) {
            Logger.e(TAG, "removeCache error:${e.message}")
            false
        }
    }
}
