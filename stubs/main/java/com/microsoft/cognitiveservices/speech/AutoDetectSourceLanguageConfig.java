// Stand-in for the Azure Speech SDK (AutoDetectSourceLanguageConfig): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/** Lets a synthesizer pick the language of each text itself (tone speech needs no language). */
public final class AutoDetectSourceLanguageConfig {
    private AutoDetectSourceLanguageConfig() {
    }

    public static AutoDetectSourceLanguageConfig fromOpenRange() {
        return new AutoDetectSourceLanguageConfig();
    }
}
