package com.draretra.lib.lua.core

/**
 * A short-lived service key from the backend's /sts: token and region as the backend gives them,
 * expire in seconds, and requestTime (ms) stamped when it was fetched.
 */
class StsData(
    var token: String? = null,
    var region: String? = null,
    var expire: Long = 0,
    var requestTime: Long = 0,
) {
    /** True while now is before requestTime + expire seconds. */
    fun isValid(now: Long = System.currentTimeMillis()): Boolean =
        now < requestTime + expire * 1000

    override fun toString(): String =
        "StsData(region=$region, expire=$expire, requestTime=$requestTime)"
}
