/*
 * Gson model of the pronunciation assessment result. Each field maps through SerializedName to the
 * capitalized JSON key. A key absent from the JSON leaves the field at its initial value: null for
 * strings and lists, 0 for numbers. The nesting runs from the top-level result to its NBest
 * candidates, each carrying overall Scores and a list of Words, and each Word carrying Phonemes.
 * Words and phonemes share the WordScore type.
 */
package com.draretra.lib.lua.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson model of the pronunciation assessment JSON (SpeechServiceResponse_JsonResult).
 */
class AssessmentResult {
    @SerializedName("Id")
    var id: String? = null

    @SerializedName("RecognitionStatus")
    var recognitionStatus: String? = null

    /**
     * Stays 0 when the JSON has no Offset, which cannot be told apart from a real 0.
     */
    @SerializedName("Offset")
    var offset: Long = 0

    @SerializedName("Duration")
    var duration: Long = 0

    @SerializedName("DisplayText")
    var displayText: String? = null

    /**
     * Stays null, not empty, when the JSON has no NBest array, so readers must check for null
     * before iterating.
     */
    @SerializedName("NBest")
    var nBest: List<NBest>? = null

    /**
     * One candidate result. Its text appears in several forms (Lexical, ITN, MaskedITN, Display),
     * each kept as a separate field.
     */
    class NBest {
        @SerializedName("Confidence")
        var confidence: Double = 0.0

        @SerializedName("Lexical")
        var lexical: String? = null

        @SerializedName("ITN")
        var itn: String? = null

        @SerializedName("MaskedITN")
        var maskedItn: String? = null

        @SerializedName("Display")
        var display: String? = null

        /**
         * Null when the JSON gives this candidate no overall scores.
         */
        @SerializedName("PronunciationAssessment")
        var pronunciationAssessment: Scores? = null

        @SerializedName("Words")
        var words: List<Word>? = null
    }

    /**
     * Overall scores of one candidate. Any score missing from the JSON reads as 0.0, the same as a
     * real zero score.
     */
    class Scores {
        @SerializedName("AccuracyScore")
        var accuracyScore: Double = 0.0

        @SerializedName("FluencyScore")
        var fluencyScore: Double = 0.0

        @SerializedName("CompletenessScore")
        var completenessScore: Double = 0.0

        @SerializedName("ProsodyScore")
        var prosodyScore: Double = 0.0

        @SerializedName("PronScore")
        var pronScore: Double = 0.0
    }

    /**
     * A recognized word with its own scores and, when present, its phonemes.
     */
    class Word {
        @SerializedName("Word")
        var word: String? = null

        @SerializedName("Offset")
        var offset: Long = 0

        @SerializedName("Duration")
        var duration: Long = 0

        @SerializedName("PronunciationAssessment")
        var pronunciationAssessment: WordScore? = null

        @SerializedName("Phonemes")
        var phonemes: List<Phoneme>? = null
    }

    /**
     * Shared by words and phonemes. A phoneme entry with no ErrorType leaves errorType null.
     */
    class WordScore {
        @SerializedName("AccuracyScore")
        var accuracyScore: Double = 0.0

        @SerializedName("ErrorType")
        var errorType: String? = null
    }

    /**
     * Only accuracyScore and errorType are read from a phoneme's PronunciationAssessment, because
     * it uses WordScore.
     */
    class Phoneme {
        @SerializedName("Phoneme")
        var phoneme: String? = null

        @SerializedName("Offset")
        var offset: Long = 0

        @SerializedName("Duration")
        var duration: Long = 0

        @SerializedName("PronunciationAssessment")
        var pronunciationAssessment: WordScore? = null
    }
}
