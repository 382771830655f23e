// Stand-in for the Azure Speech SDK (ProfanityOption): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** How profanity is shown (kept, no effect in the stand-in). */
public enum ProfanityOption {
    Masked,
    Removed,
    Raw;
}
