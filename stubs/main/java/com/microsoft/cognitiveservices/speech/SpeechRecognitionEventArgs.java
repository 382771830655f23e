// Stand-in for the Azure Speech SDK (SpeechRecognitionEventArgs): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** An interim (recognizing) or final (recognized) result. */
public class SpeechRecognitionEventArgs extends SessionEventArgs {
    private final SpeechRecognitionResult result;

    SpeechRecognitionEventArgs(String sessionId, SpeechRecognitionResult result) {
        super(sessionId);
        this.result = result;
    }

    public SpeechRecognitionResult getResult() {
        return result;
    }
}
