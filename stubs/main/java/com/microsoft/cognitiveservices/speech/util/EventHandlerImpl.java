// Stand-in for the Azure Speech SDK's event sources (the type of SpeechRecognizer.recognized etc.):
// only what this app calls.
package com.microsoft.cognitiveservices.speech.util;

import java.util.concurrent.CopyOnWriteArrayList;

/** An event of a recognizer or synthesizer: listeners are called in the order they were added. */
public final class EventHandlerImpl<T> {
    private final CopyOnWriteArrayList<EventHandler<T>> listeners = new CopyOnWriteArrayList<>();

    public void addEventListener(EventHandler<T> listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeEventListener(EventHandler<T> listener) {
        listeners.remove(listener);
    }

    /** Calls every listener; one that throws is reported on stderr and does not stop the others. */
    public void fireEvent(Object sender, T e) {
        for (EventHandler<T> listener : listeners) {
            try {
                listener.onEvent(sender, e);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
