// Stand-in for the Azure Speech SDK (CancellationReason): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Why a session was canceled: an error, or the end of the input audio. */
public enum CancellationReason {
    Error(1),
    EndOfStream(2),
    CancelledByUser(3);

    private final int value;

    CancellationReason(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
