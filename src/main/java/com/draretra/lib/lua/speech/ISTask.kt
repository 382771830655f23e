package com.draretra.lib.lua.speech

import com.draretra.lib.lua.entity.TranslateResponse
import java.io.File
import java.io.InputStream

/**
 * One speech-to-text job over an audio stream in a given language. Subclasses get the audio
 * parameters (setParam), the service key (stsToken) and then run the request; execute does the
 * three in that order.
 */
abstract class ISTask(
    @JvmField protected val language: String?,
    @JvmField protected val voiceStream: InputStream?,
) {
    /** The audio file the stream was read from, for tasks that need it. */
    protected abstract fun setFile(file: File)

    protected abstract fun stsToken(sts: IStsCallback?)

    protected abstract fun setParam(channel: Int, sampleRate: Int)

    protected abstract fun request(): TranslateResponse?

    /** Runs the task and returns its response (null when the task has nothing to run). */
    fun execute(sts: IStsCallback?, channel: Int, sampleRate: Int): TranslateResponse? {
        setParam(channel, sampleRate)
        stsToken(sts)
        return request()
    }
}
