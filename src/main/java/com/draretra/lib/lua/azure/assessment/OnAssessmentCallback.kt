package com.draretra.lib.lua.azure.assessment

import org.json.JSONObject

/**
 * Result of one microphone pronunciation assessment (MicroPronAssessment,
 * SpontaneousSpeechAssessment). pcm is the raw 16 kHz mono 16-bit audio read from the microphone,
 * filePath that audio as a WAV saved in the cache dir, recordTime the milliseconds from the start
 * of recording to the microphone's close (0 while it is open).
 */
interface OnAssessmentCallback {
    /** The microphone delivered its first audio. */
    fun onFirstFrame()

    /** serviceDuration: the recognized audio's length in whole seconds. */
    fun onSuccess(pcm: ByteArray, filePath: String?, recordTime: Long, json: JSONObject, serviceDuration: Int)

    /** code: one of AssessmentErrorCode's codes. */
    fun onError(code: Int, message: String, pcm: ByteArray?, filePath: String?, recordTime: Long)
}
