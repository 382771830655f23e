// Stand-in for the Azure Speech SDK (SpeechConfig): only what this app calls. No service is
// reached: recognizers and synthesizers built from it speak and hear tones (ToneSpeech).
package com.microsoft.cognitiveservices.speech;

import java.io.FileWriter;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Credentials, languages and properties of a recognizer or synthesizer. Timeouts the stand-in
 * honours (audio time, not wall time): Speech_SegmentationSilenceTimeoutMs (default 500) ends an
 * utterance, SpeechServiceConnection_InitialSilenceTimeoutMs (default 5000) gives NoMatch when no
 * voice began. SpeechServiceConnection_EndSilenceTimeoutMs is kept but has no effect. When
 * Speech_LogFilename is set, sessions and results are appended to that file.
 */
public final class SpeechConfig {
    static final int DEFAULT_INITIAL_SILENCE_MS = 5000;

    private final String authorizationToken;
    private final String region;
    private String speechRecognitionLanguage = "en-US";
    private String speechSynthesisLanguage = "en-US";
    private String speechSynthesisVoiceName;
    private OutputFormat outputFormat = OutputFormat.Simple;
    private ProfanityOption profanity = ProfanityOption.Masked;
    private boolean dictation;
    private boolean wordLevelTimestamps;
    private final Map<PropertyId, String> properties = new EnumMap<>(PropertyId.class);

    private SpeechConfig(String authorizationToken, String region) {
        this.authorizationToken = authorizationToken;
        this.region = region;
    }

    /** Throws IllegalArgumentException when the token or the region is null or empty. */
    public static SpeechConfig fromAuthorizationToken(String authorizationToken, String region) {
        if (authorizationToken == null || authorizationToken.isEmpty()) {
            throw new IllegalArgumentException("authorizationToken must not be empty");
        }
        if (region == null || region.isEmpty()) {
            throw new IllegalArgumentException("region must not be empty");
        }
        return new SpeechConfig(authorizationToken, region);
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public String getRegion() {
        return region;
    }

    public String getSpeechRecognitionLanguage() {
        return speechRecognitionLanguage;
    }

    public void setSpeechRecognitionLanguage(String value) {
        speechRecognitionLanguage = value;
    }

    public String getSpeechSynthesisLanguage() {
        return speechSynthesisLanguage;
    }

    public void setSpeechSynthesisLanguage(String value) {
        speechSynthesisLanguage = value;
    }

    public String getSpeechSynthesisVoiceName() {
        return speechSynthesisVoiceName;
    }

    public void setSpeechSynthesisVoiceName(String value) {
        speechSynthesisVoiceName = value;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public void setOutputFormat(OutputFormat format) {
        outputFormat = format;
    }

    public void setProfanity(ProfanityOption option) {
        profanity = option;
    }

    public void enableDictation() {
        dictation = true;
    }

    public void requestWordLevelTimestamps() {
        wordLevelTimestamps = true;
    }

    public void setProperty(PropertyId id, String value) {
        properties.put(id, value);
    }

    public String getProperty(PropertyId id) {
        String v = properties.get(id);
        return v == null ? "" : v;
    }

    int intProperty(PropertyId id, int fallback) {
        try {
            return Integer.parseInt(getProperty(id).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Appends a line to the Speech_LogFilename file when one is set. */
    synchronized void log(String line) {
        String path = properties.get(PropertyId.Speech_LogFilename);
        if (path == null || path.isEmpty()) return;
        try (FileWriter w = new FileWriter(path, true)) {
            w.write(System.currentTimeMillis() + " " + line + "\n");
        } catch (IOException ignored) {
            // the log is best effort, as a log file of the SDK would be
        }
    }

    public void close() {
    }
}
