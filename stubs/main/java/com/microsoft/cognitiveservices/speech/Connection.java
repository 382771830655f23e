// Stand-in for the Azure Speech SDK (Connection): only what this app calls.
package com.microsoft.cognitiveservices.speech;

/**
 * A recognizer's link to the service. Message properties go with the next recognition; the
 * stand-in reads ("speech.context", "phraseDetection") for an enrichment.pronunciationAssessment
 * object, which turns pronunciation assessment on like PronunciationAssessmentConfig.applyTo.
 */
public final class Connection {
    private final SpeechRecognizer recognizer;

    private Connection(SpeechRecognizer recognizer) {
        this.recognizer = recognizer;
    }

    public static Connection fromRecognizer(SpeechRecognizer recognizer) {
        return new Connection(recognizer);
    }

    public void setMessageProperty(String path, String propertyName, String propertyValue) {
        recognizer.messageProperties.put(path + "/" + propertyName, propertyValue);
    }
}
