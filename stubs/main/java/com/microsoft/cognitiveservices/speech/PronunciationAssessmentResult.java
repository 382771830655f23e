// Stand-in for the Azure Speech SDK (PronunciationAssessmentResult): only what this app calls.
package com.microsoft.cognitiveservices.speech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The overall scores of a result: NBest[0].PronunciationAssessment of its JSON, 0 when absent. */
public final class PronunciationAssessmentResult {
    private final JSONObject scores;

    private PronunciationAssessmentResult(JSONObject scores) {
        this.scores = scores;
    }

    public static PronunciationAssessmentResult fromResult(SpeechRecognitionResult result) {
        JSONObject scores = new JSONObject();
        String json = result.getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
        if (json != null) {
            try {
                JSONArray nBest = new JSONObject(json).optJSONArray("NBest");
                JSONObject best = nBest == null ? null : nBest.optJSONObject(0);
                JSONObject pron = best == null ? null : best.optJSONObject("PronunciationAssessment");
                if (pron != null) scores = pron;
            } catch (JSONException ignored) {
                // no assessment in an unreadable result
            }
        }
        return new PronunciationAssessmentResult(scores);
    }

    public double getAccuracyScore() {
        return scores.optDouble("AccuracyScore", 0);
    }

    public double getPronunciationScore() {
        return scores.optDouble("PronScore", 0);
    }

    public double getCompletenessScore() {
        return scores.optDouble("CompletenessScore", 0);
    }

    public double getFluencyScore() {
        return scores.optDouble("FluencyScore", 0);
    }

    public double getProsodyScore() {
        return scores.optDouble("ProsodyScore", 0);
    }
}
