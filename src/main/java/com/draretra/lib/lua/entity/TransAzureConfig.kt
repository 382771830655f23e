package com.draretra.lib.lua.entity

/**
 * Azure speech credentials: the service region and its key or token.
 */
class TransAzureConfig {
    var region: String? = null
    var key: String? = null

    override fun toString(): String = "TransAzureConfig(region=$region)"
}
