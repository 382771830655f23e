// Stand-in for the Azure Speech SDK (AudioDataStream): only what this app calls.
package com.microsoft.cognitiveservices.speech;

import java.io.FileOutputStream;
import java.io.IOException;

/** The audio of a synthesis result. */
public final class AudioDataStream {
    private final SpeechSynthesisResult result;

    private AudioDataStream(SpeechSynthesisResult result) {
        this.result = result;
    }

    public static AudioDataStream fromResult(SpeechSynthesisResult result) {
        return new AudioDataStream(result);
    }

    public StreamStatus getStatus() {
        return result.getReason() == ResultReason.SynthesizingAudioCompleted ? StreamStatus.AllData : StreamStatus.Canceled;
    }

    /** Writes the result's audio as a WAV file; throws IllegalStateException when it cannot. */
    public void saveToWavFile(String fileName) {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(result.getAudioData());
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + fileName + ": " + e.getMessage(), e);
        }
    }

    public void close() {
    }
}
