// Stand-in for the Azure Speech SDK (CancellationErrorCode): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Why a canceled session failed; NoError when it ended normally. */
public enum CancellationErrorCode {
    NoError,
    AuthenticationFailure,
    BadRequest,
    ConnectionFailure,
    ServiceError;
}
