// Stand-in for the Azure Speech SDK (SpeechSynthesisResult): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** A synthesis result: SynthesizingAudioCompleted with WAV audio, or Canceled. */
public final class SpeechSynthesisResult {
    private final String resultId;
    private final ResultReason reason;
    private final byte[] audioData;
    final CancellationReason cancellationReason;
    final CancellationErrorCode errorCode;
    final String errorDetails;

    SpeechSynthesisResult(String resultId, ResultReason reason, byte[] audioData, CancellationReason cancellationReason,
                          CancellationErrorCode errorCode, String errorDetails) {
        this.resultId = resultId;
        this.reason = reason;
        this.audioData = audioData;
        this.cancellationReason = cancellationReason;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public String getResultId() {
        return resultId;
    }

    public ResultReason getReason() {
        return reason;
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public void close() {
    }

    @Override
    public String toString() {
        return "SpeechSynthesisResult(reason=" + reason + ", bytes=" + audioData.length + ")";
    }
}
