// Stand-in for the Azure Speech SDK (StreamStatus): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** State of an AudioDataStream. */
public enum StreamStatus {
    Unknown,
    NoData,
    PartialData,
    AllData,
    Canceled;
}
