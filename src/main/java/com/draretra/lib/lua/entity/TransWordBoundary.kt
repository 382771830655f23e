package com.draretra.lib.lua.entity

/**
 * One spoken word: where it sits in the text (characters) and when it starts in the audio (ms).
 */
class TransWordBoundary {
    var textOffset: Long = 0
    var wordLength: Long = 0
    var audioOffset: Long = 0

    override fun toString(): String =
        "TransWordBoundary(textOffset=$textOffset, wordLength=$wordLength, audioOffset=$audioOffset)"
}
