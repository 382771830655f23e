// Stand-in for the Azure Speech SDK (audio.PullAudioInputStreamCallback): only what this app calls.
package com.microsoft.cognitiveservices.speech.audio;

/**
 * Audio the recognizer pulls: read fills the buffer and returns the byte count; 0 or less means
 * the end of the stream. The recognizer calls close once, when its session is done with the audio.
 */
public abstract class PullAudioInputStreamCallback {
    public abstract int read(byte[] dataBuffer);

    public abstract void close();
}
