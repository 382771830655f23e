package com.draretra.lib.lua.azure.assessment

/**
 * Error codes of OnAssessmentCallback.onError.
 */
enum class AssessmentErrorCode(val code: Int) {
    /** Nothing usable was recognized. */
    NO_MATCH(1),

    /** No voice began before the timeout. */
    NO_VOICE(2),

    /** A result came back without usable data. */
    FAILED(3),

    /** The recognition was canceled (end of audio or an error). */
    CANCEL(4),
}
