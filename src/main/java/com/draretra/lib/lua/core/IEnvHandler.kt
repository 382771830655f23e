package com.draretra.lib.lua.core

/**
 * Where the SDK's backend lives.
 */
interface IEnvHandler {
    /** Base URL of the engine backend, without a trailing slash; "/config" and "/sts" are appended. */
    fun obtainEndPoint(): String
}
