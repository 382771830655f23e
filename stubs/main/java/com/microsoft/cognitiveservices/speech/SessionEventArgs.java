// Stand-in for the Azure Speech SDK (SessionEventArgs): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** A session started or stopped. */
public class SessionEventArgs {
    private final String sessionId;

    SessionEventArgs(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
