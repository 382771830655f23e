// Stand-in for the Azure Speech SDK (SpeechSynthesizer): only what this app calls. It reaches no
// service: it speaks the tone speech of ToneSpeech.
package com.microsoft.cognitiveservices.speech;

import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.util.EventHandlerImpl;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Speaks text or SSML as tone speech. The result's audio is a 16 kHz mono 16-bit WAV. WordBoundary
 * fires for each word, before the speak call returns, with the word's offset and length in the
 * string given (for SSML, in the SSML string) and its audio offset in 100 ns ticks. SpeakSsml
 * speaks the text between the tags; SSML that is not one speak element (trimmed, it must start
 * with "&lt;speak" and end with "&lt;/speak&gt;") is Canceled with an error. Voice, style, rate and
 * pitch do not change the tones. The AudioConfig (a speaker) is not played.
 */
public final class SpeechSynthesizer {
    public final EventHandlerImpl<SpeechSynthesisWordBoundaryEventArgs> WordBoundary = new EventHandlerImpl<>();

    private final SpeechConfig speechConfig;
    private volatile boolean closed;

    public SpeechSynthesizer(SpeechConfig speechConfig, AudioConfig audioConfig) {
        if (speechConfig == null) throw new NullPointerException("speechConfig");
        this.speechConfig = speechConfig;
    }

    public SpeechSynthesizer(SpeechConfig speechConfig, AutoDetectSourceLanguageConfig autoDetect, AudioConfig audioConfig) {
        this(speechConfig, audioConfig);
    }

    public SpeechSynthesisResult SpeakText(String text) {
        return speak(ToneSpeech.speak(text == null ? "" : text));
    }

    public SpeechSynthesisResult SpeakSsml(String ssml) {
        String s = ssml == null ? "" : ssml.trim();
        if (!s.startsWith("<speak") || !s.endsWith("</speak>")) {
            speechConfig.log("synthesis canceled: invalid SSML");
            return new SpeechSynthesisResult(newId(), ResultReason.Canceled, new byte[0],
                    CancellationReason.Error, CancellationErrorCode.BadRequest, "SSML is not a speak element");
        }
        return speak(ToneSpeech.speakSsml(ssml));
    }

    private SpeechSynthesisResult speak(ToneSpeech.Spoken spoken) {
        if (closed) {
            return new SpeechSynthesisResult(newId(), ResultReason.Canceled, new byte[0],
                    CancellationReason.Error, CancellationErrorCode.BadRequest, "synthesizer is closed");
        }
        for (ToneSpeech.Word w : spoken.words) {
            WordBoundary.fireEvent(this, new SpeechSynthesisWordBoundaryEventArgs(w));
        }
        speechConfig.log("synthesized " + spoken.words.size() + " words");
        return new SpeechSynthesisResult(newId(), ResultReason.SynthesizingAudioCompleted, ToneSpeech.toWav(spoken.pcm),
                null, null, null);
    }

    /** Synthesis runs inside the speak calls, so there is nothing left to stop. */
    public Future<Void> StopSpeakingAsync() {
        return CompletableFuture.completedFuture(null);
    }

    public void close() {
        closed = true;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
