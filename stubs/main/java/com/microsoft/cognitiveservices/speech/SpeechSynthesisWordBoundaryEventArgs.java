// Stand-in for the Azure Speech SDK (SpeechSynthesisWordBoundaryEventArgs): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** One spoken word: offset and length in the text or SSML string given, audio offset in 100 ns ticks. */
public final class SpeechSynthesisWordBoundaryEventArgs {
    private final ToneSpeech.Word word;

    SpeechSynthesisWordBoundaryEventArgs(ToneSpeech.Word word) {
        this.word = word;
    }

    public long getAudioOffset() {
        return word.audioOffsetTicks;
    }

    public long getTextOffset() {
        return word.textOffset;
    }

    public long getWordLength() {
        return word.length;
    }

    public String getText() {
        return word.text;
    }
}
