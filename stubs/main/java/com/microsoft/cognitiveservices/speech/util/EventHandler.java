// Stand-in for the Azure Speech SDK (com.microsoft.cognitiveservices.speech.util.EventHandler):
// only what this app calls. See ToneSpeech for how the stand-in speaks and hears.
package com.microsoft.cognitiveservices.speech.util;

/** Receives one kind of event from a recognizer or synthesizer. */
public interface EventHandler<T> {
    void onEvent(Object sender, T e);
}
