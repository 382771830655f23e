// Stand-in for the Azure Speech SDK (NoMatchReason): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/**
 * Why nothing was recognized. The stand-in gives InitialSilenceTimeout when no voice began within
 * the initial silence timeout, and NotRecognized for an utterance that decoded to no words.
 */
public enum NoMatchReason {
    NotRecognized(1),
    InitialSilenceTimeout(2),
    InitialBabbleTimeout(3),
    KeywordNotRecognized(4);

    private final int value;

    NoMatchReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
