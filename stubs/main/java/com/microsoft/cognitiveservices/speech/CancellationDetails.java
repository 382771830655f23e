// Stand-in for the Azure Speech SDK (CancellationDetails): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Why a recognition was canceled. */
public final class CancellationDetails {
    private final CancellationReason reason;
    /**
     * The SDK's CancellationDetails offers getErrorCode(); this stub keeps the code but has no
     * such getter, so the code shows only in toString.
     */
    private final CancellationErrorCode errorCode;
    private final String errorDetails;

    private CancellationDetails(CancellationReason reason, CancellationErrorCode errorCode, String errorDetails) {
        this.reason = reason;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public static CancellationDetails fromResult(SpeechRecognitionResult result) {
        return new CancellationDetails(
                result.cancellationReason == null ? CancellationReason.Error : result.cancellationReason,
                result.errorCode == null ? CancellationErrorCode.NoError : result.errorCode,
                result.errorDetails == null ? "" : result.errorDetails);
    }

    public CancellationReason getReason() {
        return reason;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    public String toString() {
        return "CancellationReason:" + reason + " ErrorCode:" + errorCode + " ErrorDetails:" + errorDetails;
    }
}
