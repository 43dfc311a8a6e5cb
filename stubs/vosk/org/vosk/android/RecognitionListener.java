// Zastępstwo (stand-in) części org.vosk.android, której Maven Central nie serwuje:
// tylko to, czego używa VoiceService. Wyniki to JSON Voska: {"text": ...} / {"partial": ...}.
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
