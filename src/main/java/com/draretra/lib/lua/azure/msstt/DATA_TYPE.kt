package com.draretra.lib.lua.azure.msstt

/**
 * Where MSSTTManager.translate takes its audio from.
 */
enum class DATA_TYPE {
    /** The microphone; the path, when given, is the file its raw PCM is appended to. */
    MICROPHONE,
}
