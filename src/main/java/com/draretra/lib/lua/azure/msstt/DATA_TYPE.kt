package com.draretra.lib.lua.azure.msstt

/**
 * Where MSSTTManager.translate takes its audio from, and what its path means.
 */
enum class DATA_TYPE {
    /** The microphone; the path, when given, is the file its raw PCM is appended to. */
    MICROPHONE,

    /** An audio file (16 kHz mono 16-bit PCM, or a WAV of it) at the path. */
    FILE,
}
