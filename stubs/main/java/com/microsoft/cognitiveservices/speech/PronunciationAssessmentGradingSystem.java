// Stand-in for the Azure Speech SDK (PronunciationAssessmentGradingSystem): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Score scale (the stand-in scores on 0..100). */
public enum PronunciationAssessmentGradingSystem {
    FivePoint,
    HundredMark;
}
