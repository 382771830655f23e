package com.draretra.lib.lua.azure.msstt

/**
 * A speech-to-text engine for live audio: recognizes audio data, stops listening, and keeps the
 * service token.
 */
interface STTEngine {
    /** Recognizes 16 kHz mono 16-bit PCM (or a WAV of it); the result reaches callback.onComplete. */
    fun translate(language: String?, data: ByteArray, callback: STTCallBack)

    /** Stops listening to the microphone. */
    fun stop()

    fun hasToken(): Boolean

    fun refreshToken(token: String, region: String)
}
