// Stand-in for the Azure Speech SDK (audio.AudioConfig): only what this app calls.
package com.microsoft.cognitiveservices.speech.audio;

/** Where a recognizer's audio comes from: a pull callback or a push stream. */
public final class AudioConfig {
    private final PullAudioInputStreamCallback pull;
    private final PushAudioInputStream push;

    private AudioConfig(PullAudioInputStreamCallback pull, PushAudioInputStream push) {
        this.pull = pull;
        this.push = push;
    }

    public static AudioConfig fromStreamInput(PullAudioInputStreamCallback callback) {
        return new AudioConfig(callback, null);
    }

    public static AudioConfig fromStreamInput(AudioInputStream stream) {
        return new AudioConfig(null, (PushAudioInputStream) stream);
    }

    /** Releases the config; the stream itself is closed by the session that read it. */
    public void close() {
    }

    /** Stand-in internals: the recognizer reads this config's audio through AudioFrames. */
    public AudioFrames openFrames() {
        return new AudioFrames(pull, push);
    }
}
