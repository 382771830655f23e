// Stand-in for the Azure Speech SDK (SpeechRecognitionCanceledEventArgs): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** The session was canceled: EndOfStream when the input audio ended, else an error. */
public final class SpeechRecognitionCanceledEventArgs extends SpeechRecognitionEventArgs {
    SpeechRecognitionCanceledEventArgs(String sessionId, SpeechRecognitionResult result) {
        super(sessionId, result);
    }

    public CancellationReason getReason() {
        return getResult().cancellationReason;
    }

    public CancellationErrorCode getErrorCode() {
        return getResult().errorCode;
    }

    public String getErrorDetails() {
        return getResult().errorDetails;
    }
}
