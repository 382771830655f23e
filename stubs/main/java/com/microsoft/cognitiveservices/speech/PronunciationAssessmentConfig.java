// Stand-in for the Azure Speech SDK (PronunciationAssessmentConfig): only what this app calls.
package com.microsoft.cognitiveservices.speech;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Turns on pronunciation assessment for a recognizer (applyTo). With a reference text each heard
 * word is scored against the reference word at the same place; with an empty one (unscripted)
 * every heard word scores 100. See SpeechRecognizer for the scores.
 */
public final class PronunciationAssessmentConfig {
    private String referenceText;
    private PronunciationAssessmentGradingSystem gradingSystem;
    private PronunciationAssessmentGranularity granularity;
    private boolean enableMiscue;
    private String phonemeAlphabet;
    private boolean prosody;
    private String scenarioId;

    public PronunciationAssessmentConfig(String referenceText, PronunciationAssessmentGradingSystem gradingSystem,
                                         PronunciationAssessmentGranularity granularity, boolean enableMiscue) {
        this.referenceText = referenceText == null ? "" : referenceText;
        this.gradingSystem = gradingSystem;
        this.granularity = granularity;
        this.enableMiscue = enableMiscue;
    }

    /**
     * Reads a JSON config; keys are matched ignoring case (ReferenceText, GradingSystem,
     * Granularity, EnableMiscue, PhonemeAlphabet, EnableProsodyAssessment, ScenarioId). Throws
     * IllegalArgumentException for text that is no JSON object.
     */
    public static PronunciationAssessmentConfig fromJson(String json) {
        JSONObject o;
        try {
            o = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("invalid pronunciation assessment json: " + e.getMessage());
        }
        PronunciationAssessmentConfig c = new PronunciationAssessmentConfig(
                str(o, "referenceText", ""),
                "FivePoint".equalsIgnoreCase(str(o, "gradingSystem", ""))
                        ? PronunciationAssessmentGradingSystem.FivePoint : PronunciationAssessmentGradingSystem.HundredMark,
                granularityOf(str(o, "granularity", "Phoneme")),
                "true".equalsIgnoreCase(str(o, "enableMiscue", "false")));
        c.phonemeAlphabet = str(o, "phonemeAlphabet", null);
        c.prosody = "true".equalsIgnoreCase(str(o, "enableProsodyAssessment", "false"));
        c.scenarioId = str(o, "scenarioId", null);
        return c;
    }

    private static PronunciationAssessmentGranularity granularityOf(String name) {
        for (PronunciationAssessmentGranularity g : PronunciationAssessmentGranularity.values()) {
            if (g.name().equalsIgnoreCase(name)) return g;
        }
        return PronunciationAssessmentGranularity.Phoneme;
    }

    private static String str(JSONObject o, String key, String fallback) {
        Iterator<String> keys = o.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.equalsIgnoreCase(key)) return String.valueOf(o.opt(k));
        }
        return fallback;
    }

    public void setPhonemeAlphabet(String value) {
        phonemeAlphabet = value;
    }

    public void enableProsodyAssessment() {
        prosody = true;
    }

    public void applyTo(SpeechRecognizer recognizer) {
        recognizer.pronunciationConfig = this;
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("referenceText", referenceText);
            o.put("gradingSystem", gradingSystem == null ? "HundredMark" : gradingSystem.name());
            o.put("granularity", granularity == null ? "Phoneme" : granularity.name());
            o.put("enableMiscue", enableMiscue);
            if (phonemeAlphabet != null) o.put("phonemeAlphabet", phonemeAlphabet);
            if (prosody) o.put("enableProsodyAssessment", true);
            if (scenarioId != null) o.put("scenarioId", scenarioId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    String referenceText() {
        return referenceText;
    }

    boolean prosody() {
        return prosody;
    }

    boolean miscue() {
        return enableMiscue;
    }
}
