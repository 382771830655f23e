// Stand-in for the Azure Speech SDK (NoMatchDetails): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Why a NoMatch result matched nothing. */
public final class NoMatchDetails {
    private final NoMatchReason reason;

    private NoMatchDetails(NoMatchReason reason) {
        this.reason = reason;
    }

    public static NoMatchDetails fromResult(SpeechRecognitionResult result) {
        return new NoMatchDetails(result.noMatchReason == null ? NoMatchReason.NotRecognized : result.noMatchReason);
    }

    public NoMatchReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "NoMatchReason:" + reason;
    }
}
