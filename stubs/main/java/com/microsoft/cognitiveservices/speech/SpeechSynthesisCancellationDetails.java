// Stand-in for the Azure Speech SDK (SpeechSynthesisCancellationDetails): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Why a synthesis was canceled. */
public final class SpeechSynthesisCancellationDetails {
    private final CancellationReason reason;
    private final CancellationErrorCode errorCode;
    private final String errorDetails;

    private SpeechSynthesisCancellationDetails(CancellationReason reason, CancellationErrorCode errorCode, String errorDetails) {
        this.reason = reason;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public static SpeechSynthesisCancellationDetails fromResult(SpeechSynthesisResult result) {
        return new SpeechSynthesisCancellationDetails(
                result.cancellationReason == null ? CancellationReason.Error : result.cancellationReason,
                result.errorCode == null ? CancellationErrorCode.NoError : result.errorCode,
                result.errorDetails == null ? "" : result.errorDetails);
    }

    @Override
    public String toString() {
        return "CancellationReason:" + reason + " ErrorCode:" + errorCode + " ErrorDetails:" + errorDetails;
    }
}
