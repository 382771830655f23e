// Stand-in for the Azure Speech SDK (ResultReason): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** What a recognition or synthesis result holds. */
public enum ResultReason {
    NoMatch(0),
    Canceled(1),
    RecognizingSpeech(2),
    RecognizedSpeech(3),
    SynthesizingAudio(8),
    SynthesizingAudioCompleted(9);

    private final int value;

    ResultReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
