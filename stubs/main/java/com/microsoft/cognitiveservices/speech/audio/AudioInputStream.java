// Stand-in for the Azure Speech SDK (audio.AudioInputStream): only what this app calls.
package com.microsoft.cognitiveservices.speech.audio;

/** Base of the audio streams a recognizer reads (here only PushAudioInputStream). */
public abstract class AudioInputStream {
    AudioInputStream() {
    }

    public abstract void close();
}
