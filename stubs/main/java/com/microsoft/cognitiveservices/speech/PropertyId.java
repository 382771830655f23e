// Stand-in for the Azure Speech SDK (PropertyId): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Names of the properties the app sets or reads. */
public enum PropertyId {
    SpeechServiceConnection_EndSilenceTimeoutMs,
    SpeechServiceConnection_InitialSilenceTimeoutMs,
    Speech_SegmentationSilenceTimeoutMs,
    Speech_LogFilename,
    SpeechServiceResponse_JsonResult;
}
