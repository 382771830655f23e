/*
 * Runs a one-shot pronunciation assessment with the Azure Speech SDK. startPron first checks that
 * an endpoint with a token and a region is available. doStartPron then pushes the whole input
 * stream as mono PCM into a push stream, builds a recognizer with a JSON pronunciation-assessment
 * config and starts continuous recognition. Results arrive on SDK event threads through the
 * recognized and canceled listeners, which turn them into a TranslateResponse of type 6. Every
 * outcome, including setup and library-load failures, goes through doCallback, whose atomic flag
 * lets only the first response of an instance reach a callback.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.draretra.lib.lua.TranslateControl;
import com.draretra.lib.lua.core.StsData;
import com.draretra.lib.lua.entity.AssessmentResult;
import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationDetails;
import com.microsoft.cognitiveservices.speech.NoMatchDetails;
import com.microsoft.cognitiveservices.speech.OutputFormat;
import com.microsoft.cognitiveservices.speech.ProfanityOption;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentConfig;
import com.microsoft.cognitiveservices.speech.PronunciationAssessmentResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.InputStream;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发音评估
 */
public class MicroSoft4PronAssessV3 {
    private static final String TAG = "MicroSoft4PronAssessV3";

    /**
     * Set by the first doCallback and never cleared, so one instance delivers at most one response
     * over its whole life, even if startPron is called again or both a recognized and a canceled
     * event fire.
     */
    private final AtomicBoolean hasCallback = new AtomicBoolean(false);
    /**
     * These are fields rather than locals so the sessionStopped listener can close the recognizer,
     * the audio config and the speech config after doStartPron has returned.
     */
    private SpeechConfig speechConfig;
    private AudioConfig audioInput;
    private SpeechRecognizer recognizer;


    /**
     * Returns before assessment results arrive; the callback is invoked later from an SDK event
     * thread, or on this thread on the early error paths. Codes set here are -1 when the endpoint,
     * token or region is missing, -2 when an SDK class cannot be loaded and -3 when its native
     * library cannot be linked.
     */
    public void startPron(String referenceText, String targetLanguage, InputStream inputStream, STTCallBack callBack) {
        StsData stsData = TranslateControl.INSTANCE.obtainAzureEndPoint();

        TranslateResponse response;
        if (stsData == null || TextUtils.isEmpty(stsData.getToken()) || TextUtils.isEmpty(stsData.getRegion())) {
            Logger.INSTANCE.e(TAG, "assess init error: azure config is null !!!");
            response = new TranslateResponse();
            response.setCode(-1);
            response.setType(6);
            response.setTargetLang(targetLanguage);
            response.setErrorMessage("init azure failed key is null || region is null");
            doCallback(callBack, response);
            return;
        }

        // Only these two linkage errors are turned into responses; any other throwable that
        // escapes doStartPron propagates to the caller.
        try {
            doStartPron(referenceText, targetLanguage, inputStream, callBack, stsData);
        } catch (NoClassDefFoundError error) {
            Logger.INSTANCE.e(TAG, error);
            response = new TranslateResponse();
            response.setCode(-2);
            response.setType(6);
            response.setTargetLang(targetLanguage);
            response.setErrorMessage("library may be error");
            doCallback(callBack, response);
        } catch (UnsatisfiedLinkError error) {
            Logger.INSTANCE.e(TAG, error);
            response = new TranslateResponse();
            response.setCode(-3);
            response.setType(6);
            response.setTargetLang(targetLanguage);
            response.setErrorMessage("library may be error");
            doCallback(callBack, response);
        }


    }

    private void doStartPron(String referenceText, String targetLanguage, InputStream inputStream, STTCallBack callBack, StsData stsData) {
        // Detailed output and word-level timestamps are requested so the JSON result holds more
        // than the plain text, and profanity is left unmasked.
        speechConfig = SpeechConfig.fromAuthorizationToken(stsData.getToken(), stsData.getRegion());
        speechConfig.setSpeechRecognitionLanguage(targetLanguage);
        speechConfig.requestWordLevelTimestamps();
        speechConfig.setOutputFormat(OutputFormat.Detailed);
        speechConfig.setProfanity(ProfanityOption.Raw);

        // The input is declared as mono PCM at MicrophoneStreamStt's sample rate and bit depth.
        // readByteArray reads the whole stream into memory and pushes it in one write before
        // recognition starts. A read failure is only logged, and recognition then runs on whatever
        // was pushed.
        PushAudioInputStream pushStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(MicrophoneStreamStt.SAMPLE_RATE, MicrophoneStreamStt.BIT_PER_SAMPLE, (short) 1));
        try {
            Source source = Okio.source(inputStream);
            BufferedSource buffer = Okio.buffer(source);
            pushStream.write(buffer.readByteArray());
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
        }
        audioInput = AudioConfig.fromStreamInput(pushStream);
        recognizer = new SpeechRecognizer(speechConfig, audioInput);

        // Start time for the canceled path, which has no result duration and reports elapsed
        // wall-clock seconds instead.
        final long assessBeginTime = System.currentTimeMillis();

        recognizer.recognized.addEventListener((s, e) -> {
            Logger.INSTANCE.i(TAG, "assess: " + e.getResult().getReason().toString());

            // The raw JSON result is read for every reason, but it is parsed only for
            // RecognizedSpeech.
            var resultJson = e.getResult().getProperties().getProperty(PropertyId.SpeechServiceResponse_JsonResult);
            Logger.INSTANCE.d(TAG, "assess result: " + resultJson);
            TranslateResponse response;
            if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                Logger.INSTANCE.d(TAG, "RECOGNIZED: Text=" + e.getResult().getText());
                PronunciationAssessmentResult pronunciationResult = PronunciationAssessmentResult.fromResult(e.getResult());
                Logger.INSTANCE.d(TAG, String.format("    Accuracy score: %f, Pronunciation score: %f, Completeness score : %f, FluencyScore: %f", pronunciationResult.getAccuracyScore(), pronunciationResult.getPronunciationScore(),
                        pronunciationResult.getCompletenessScore(), pronunciationResult.getFluencyScore()));

                Logger.INSTANCE.d(TAG, "resultJson: " + resultJson);

                var gson = new GsonBuilder().create();
                AssessmentResult res = gson.fromJson(resultJson, new TypeToken<AssessmentResult>() {
                }.getType());

                // If all four scores are exactly zero, the assessment counts as failed: code 5 is
                // set and no assessment data is attached. Any nonzero score attaches both the
                // parsed AssessmentResult and its JSON text.
                boolean assessError = pronunciationResult.getAccuracyScore() == 0
                        && pronunciationResult.getPronunciationScore() == 0
                        && pronunciationResult.getCompletenessScore() == 0
                        && pronunciationResult.getFluencyScore() == 0;

                response = new TranslateResponse();
                if (assessError) {
                    response.setCode(5);
                } else {
                    response.setAssessment(res);
                    response.setAssessmentStr(resultJson);
                }
                // The SDK reports duration in 100-nanosecond ticks, so dividing by 10,000,000
                // gives seconds; for example, 25,000,000 ticks gives 2.5.
                response.setAssessmentTime(e.getResult().getDuration().doubleValue() / 10000000);
                response.setTargetLang(targetLanguage);
                response.setType(6);
                doCallback(callBack, response);
            } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                NoMatchDetails noMatchDetails = NoMatchDetails.fromResult(e.getResult());
                Logger.INSTANCE.d(TAG, "assess: " + noMatchDetails);
                response = new TranslateResponse();
                // The numeric value of the no-match reason becomes the response code.
                response.setCode(noMatchDetails.getReason().getValue());
                response.setType(6);
                response.setTargetLang(targetLanguage);
                response.setErrorMessage("NoMatch." + noMatchDetails.getReason());
                doCallback(callBack, response);
            } else {
                response = new TranslateResponse();
                response.setCode(-1);
                response.setType(6);
                response.setTargetLang(targetLanguage);
                response.setErrorMessage(e.getResult().getReason().toString());
                doCallback(callBack, response);
            }

        });

        recognizer.canceled.addEventListener((s, e) -> {
            Logger.INSTANCE.w(TAG, "CANCELED: Reason=" + e.getReason() + "," + e.getErrorDetails());
            CancellationDetails cancellationDetails = CancellationDetails.fromResult(e.getResult());
            TranslateResponse response = new TranslateResponse();
            response.setCode(cancellationDetails.getReason().getValue());
            response.setType(6);
            response.setTargetLang(targetLanguage);
            response.setErrorMessage("cancel" + cancellationDetails.getErrorDetails());
            // For example, a cancel 3,200 ms after the listeners were set up gives an assessment
            // time of 3.2.
            response.setAssessmentTime(((System.currentTimeMillis() - assessBeginTime) / 1000.0));
            doCallback(callBack, response);
        });

        recognizer.sessionStarted.addEventListener((s, e) -> Logger.INSTANCE.d(TAG, "\n    Session started event."));
        // The session ends after its last event: stop it and release the recognizer, audio and config.
        recognizer.sessionStopped.addEventListener((s, e) -> {
            recognizer.stopContinuousRecognitionAsync();
            recognizer.close();
            audioInput.close();
            speechConfig.close();
        });


        // Scores use a hundred-point scale with the comprehensive dimension and miscue detection.
        // IPA phonemes are requested only for en-US, and ja-JP adds a scenario id. A JSONException
        // is only logged, leaving the config with whatever keys were put before it.
        JSONObject config = new JSONObject();
        try {
            config.put("ReferenceText", referenceText);
            config.put("GradingSystem", "HundredMark");
            config.put("Dimension", "Comprehensive");
            config.put("EnableMiscue", "True");
            if (targetLanguage.equalsIgnoreCase("en-US")) {
                config.put("PhonemeAlphabet", "IPA");
            } else if (targetLanguage.equalsIgnoreCase("ja-JP")) {
                config.put("ScenarioId","YOUR_SCENARIO_ID");
            }
        } catch (JSONException e) {
            Logger.INSTANCE.e(TAG, e);
        }


        // Create the pronunciation assessment config
        PronunciationAssessmentConfig pronunciationConfig = PronunciationAssessmentConfig.fromJson(config.toString());
        // Prosody is enabled and the config is applied to the recognizer before recognition
        // starts, so the recognized events carry these assessment settings.
        pronunciationConfig.enableProsodyAssessment();
        pronunciationConfig.applyTo(recognizer);

        Logger.INSTANCE.i(TAG, "pronunciationConfig: " + pronunciationConfig.toJson());

        try {
            // Starts recognition.
            Future<?> future = recognizer.startContinuousRecognitionAsync();
            // get waits only until continuous recognition has started, and results come later
            // through the listeners. Closing the push stream then marks the end of the audio so
            // the service can finish the session. Failures here are logged without a callback.
            future.get();
            pushStream.close();
            inputStream.close();

        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, e);
        }

    }

    /**
     * getAndSet makes the check and the mark one atomic step, so concurrent listener threads
     * cannot both deliver; later responses are dropped silently.
     */
    private void doCallback(STTCallBack callBack, TranslateResponse response) {
        boolean callbackAlreadyExists = hasCallback.getAndSet(true);
        if (!callbackAlreadyExists) {
            callBack.onComplete(response);
        }
    }
}
