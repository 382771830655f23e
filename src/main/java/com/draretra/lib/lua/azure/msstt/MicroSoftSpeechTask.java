/*
 * A speech-to-text task that sends a whole audio stream to the Azure Speech SDK in dictation mode
 * and blocks until recognition ends. stsToken must supply a token and region, and setParam the
 * channel count and sample rate, before request runs, since speechToText reads those fields. It
 * pushes the audio, starts continuous recognition, closes the push stream to mark its end, and
 * waits on a latch released by the canceled listener or an error result. Recognized segments build
 * up in one TranslateResponse of type 5, which is returned after the recognizer is stopped and
 * closed.
 */
package com.draretra.lib.lua.azure.msstt;

import android.text.TextUtils;

import com.draretra.lib.lua.entity.TranslateResponse;
import com.draretra.lib.lua.speech.ISTask;
import com.draretra.lib.lua.speech.IStsCallback;
import com.draretra.lib.lua.utils.Logger;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;

import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

/**
 * description MicroSoftSpeechTask 使用sdk 进行stt
 * 没超时
 */
public class MicroSoftSpeechTask extends ISTask {
    private static final String TAG = "MicroSoftSpeechTask";
    /**
     * A new latch is made on each speechToText call. It is released by the first error or cancel
     * event; a NoMatch segment (a silent stretch) does not end the dictation.
     */
    private CountDownLatch downLatch;
    /**
     * Filled by stsToken; optString turns missing keys into empty strings, which speechToText
     * treats as not configured.
     */
    private String token;
    private String region;
    private int channel;
    private int sampleRate;

    public MicroSoftSpeechTask(String lang, InputStream inputStream) {
        super(lang, inputStream);
    }


    @Override
    protected void setFile(File file) {

    }
    /**
     * A null callback or a null result leaves the earlier token and region in place.
     */
    @Override
    protected void stsToken(IStsCallback sts) {
        if (sts != null) {
            JSONObject stsResult = sts.onStsGot();
            if (stsResult != null) {
                token = stsResult.optString("token");
                region = stsResult.optString("region");
            }
        }
    }

    @Override
    protected void setParam(int channel, int sampleRate) {
        this.channel = channel;
        this.sampleRate = sampleRate;
    }

    @Override
    protected TranslateResponse request() {
        return speechToText();
    }

    /**
     * Returns null when no language is set. Codes are 0 after any recognized text and -1 for no
     * match or an error reason. -3 means starting or stopping failed or the wait was interrupted.
     * -4 means token or region is missing or the SDK cannot be loaded.
     */
    public TranslateResponse speechToText() {
        if (!TextUtils.isEmpty(language)) {
            // One id per call, shared by every segment of this dictation.
            String resultId = UUID.randomUUID().toString();
            Logger.INSTANCE.i(TAG, "speechToText begin init..." + language + "  channel:" + channel + "  sampleRate:" + sampleRate);
            if (TextUtils.isEmpty(token) || TextUtils.isEmpty(region)) {
                Logger.INSTANCE.e(TAG, "speechToText MSSTTManager init error: azure config is null !!!");
                TranslateResponse response = new TranslateResponse();
                response.setCode(-4);
                response.setErrorMessage("token or region can not be null");
                return response;
            }
            TranslateResponse response = new TranslateResponse();
            response.setType(5);
            try {
                // The PCM format uses the configured sample rate and channel count with
                // MicrophoneStreamStt's bit depth. The whole stream is read into memory and pushed
                // before recognition starts, and a read failure is only logged.
                PushAudioInputStream pushStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(sampleRate, MicrophoneStreamStt.BIT_PER_SAMPLE, (short) channel));
                try {
                    Source source = Okio.source(voiceStream);
                    BufferedSource buffer = Okio.buffer(source);
                    pushStream.write(buffer.readByteArray());
                } catch (Exception e) {
                    Logger.INSTANCE.e(TAG, "write data occurred error: " + e.getMessage());
                }
                AudioConfig audioInput = AudioConfig.fromStreamInput(pushStream);
                SpeechConfig speechConfig = SpeechConfig.fromAuthorizationToken(token, region);
                speechConfig.setSpeechRecognitionLanguage(language);

                speechConfig.enableDictation();

                SpeechRecognizer recognizer = new SpeechRecognizer(speechConfig, audioInput);

                downLatch = new CountDownLatch(1);
                // Continuous recognition can deliver several final segments. Each one is appended
                // in order, clears a no-match of an earlier silent stretch and does not release the
                // latch.
                recognizer.recognized.addEventListener((s, e) -> {
                    Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason:" + e.getResult().getReason().name());
                    if (e.getResult().getReason() == ResultReason.RecognizedSpeech) {
                        String text = e.getResult().getText();
                        Logger.INSTANCE.i(TAG, "recognized Final result received: text = " + text + "  resultId = " + resultId);
                        response.setResultId(resultId);
                        // For example, segments "hello" and then "world" are appended in that
                        // order to the same response, and code 0 with a cleared message overrides
                        // an earlier no-match.
                        response.append(text);
                        response.setCode(0);
                        response.setErrorMessage(null);
                    } else if (e.getResult().getReason() == ResultReason.NoMatch) {
                        // Recognition goes on; this is the result only while nothing was recognized.
                        if (response.getResult() == null) {
                            response.setCode(-1);
                            response.setErrorMessage("Speech could not be recognized. no match ");
                        }
                    } else {
                        response.setCode(-1);
                        response.setErrorMessage(e.getResult().getReason().name());
                        downLatch.countDown();
                    }
                });

                recognizer.canceled.addEventListener((s, e) -> {
                    Logger.INSTANCE.i(TAG, "speechRecognitionEventArgs reason cancel:" + e.getReason().name());

                    // EndOfStream is the normal end after the push stream is closed, so it keeps
                    // whatever code the segments set; any other reason overwrites it with -1.
                    if (e.getReason() != CancellationReason.EndOfStream) {
                        response.setCode(-1);
                        response.setErrorMessage(e.getReason().name());
                    }
                    downLatch.countDown();
                });

                Future<?> future = recognizer.startContinuousRecognitionAsync();
                future.get();

                // Closing the push stream after the start marks the end of the audio, which leads
                // to the EndOfStream cancel that releases the latch.
                pushStream.close();

                // Blocks the calling thread with no timeout until the latch is released.
                downLatch.await();
                // Stops the session and releases the recognizer, its config and its audio.
                recognizer.stopContinuousRecognitionAsync().get();
                recognizer.close();
                speechConfig.close();
                audioInput.close();

            } catch (ExecutionException | InterruptedException e) {
                Logger.INSTANCE.e(TAG, "speechToText error: " + e.getMessage());
                response.setCode(-3);
                response.setErrorMessage("result is null." + "may be network error.");
            }catch (NoClassDefFoundError | UnsatisfiedLinkError e){
                Logger.INSTANCE.e(TAG, "speechToText error: " + e.getMessage());
                response.setCode(-4);
                response.setErrorMessage("result is null." + "may be library error.");
            }
            return response;
        } else {
            return null;
        }
    }


}
