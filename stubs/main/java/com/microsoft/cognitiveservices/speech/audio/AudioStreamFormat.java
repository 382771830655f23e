// Stand-in for the Azure Speech SDK (audio.AudioStreamFormat): only what this app calls.
package com.microsoft.cognitiveservices.speech.audio;

/**
 * PCM format of an input stream. The stand-in hears 16 kHz mono 16-bit audio (ToneSpeech); other
 * formats are kept but the audio is still read as that.
 */
public final class AudioStreamFormat {
    private final long samplesPerSecond;
    private final short bitsPerSample;
    private final short channels;

    private AudioStreamFormat(long samplesPerSecond, short bitsPerSample, short channels) {
        this.samplesPerSecond = samplesPerSecond;
        this.bitsPerSample = bitsPerSample;
        this.channels = channels;
    }

    public static AudioStreamFormat getWaveFormatPCM(long samplesPerSecond, short bitsPerSample, short channels) {
        return new AudioStreamFormat(samplesPerSecond, bitsPerSample, channels);
    }

    @Override
    public String toString() {
        return "AudioStreamFormat(" + samplesPerSecond + " Hz, " + bitsPerSample + " bit, " + channels + " ch)";
    }
}
