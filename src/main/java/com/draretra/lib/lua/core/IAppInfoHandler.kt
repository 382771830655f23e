package com.draretra.lib.lua.core

import android.content.Context

/**
 * Facts about the host app that the SDK sends with its config and STS requests.
 */
interface IAppInfoHandler {
    fun obtainAppName(): String

    fun obtainNetwork(context: Context): String

    fun obtainOperatorName(context: Context): String

    fun obtainOsType(): String

    fun obtainAppVersion(): String

    /** Part of the cached config's file name, so each user keeps their own config. */
    fun obtainUserId(): String
}
