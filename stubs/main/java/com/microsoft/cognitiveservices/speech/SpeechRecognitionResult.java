// Stand-in for the Azure Speech SDK (SpeechRecognitionResult): only what this app calls.
package com.microsoft.cognitiveservices.speech;

import java.math.BigInteger;

/**
 * One recognition result. Offset and duration are in 100 ns ticks of audio time. Text is "" for
 * anything but speech. SpeechServiceResponse_JsonResult holds the JSON (see SpeechRecognizer).
 */
public final class SpeechRecognitionResult {
    private final String resultId;
    private final ResultReason reason;
    private final String text;
    private final long offsetTicks;
    private final long durationTicks;
    private final PropertyCollection properties = new PropertyCollection();
    final NoMatchReason noMatchReason;
    final CancellationReason cancellationReason;
    final CancellationErrorCode errorCode;
    final String errorDetails;

    SpeechRecognitionResult(String resultId, ResultReason reason, String text, long offsetTicks, long durationTicks,
                            String json, NoMatchReason noMatchReason, CancellationReason cancellationReason,
                            CancellationErrorCode errorCode, String errorDetails) {
        this.resultId = resultId;
        this.reason = reason;
        this.text = text == null ? "" : text;
        this.offsetTicks = offsetTicks;
        this.durationTicks = durationTicks;
        if (json != null) properties.put(PropertyId.SpeechServiceResponse_JsonResult, json);
        this.noMatchReason = noMatchReason;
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

    public String getText() {
        return text;
    }

    public BigInteger getOffset() {
        return BigInteger.valueOf(offsetTicks);
    }

    public BigInteger getDuration() {
        return BigInteger.valueOf(durationTicks);
    }

    public PropertyCollection getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "SpeechRecognitionResult(reason=" + reason + ", text=" + text + ")";
    }
}
