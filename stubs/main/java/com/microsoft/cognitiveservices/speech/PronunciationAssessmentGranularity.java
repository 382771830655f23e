// Stand-in for the Azure Speech SDK (PronunciationAssessmentGranularity): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Level of detail of the scores. */
public enum PronunciationAssessmentGranularity {
    Phoneme,
    Word,
    FullText;
}
