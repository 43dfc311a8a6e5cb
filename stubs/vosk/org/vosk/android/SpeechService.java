// Zastępstwo (stand-in) części org.vosk.android, której Maven Central nie serwuje:
// czyta z AudioRecord 16-bitowe PCM mono, karmi nim Recognizer z org.vosk
// i oddaje jego wyniki słuchaczowi na wątku głównym.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {

    private final Recognizer recognizer;
    private final AudioRecord recorder;
    private final int bufferSamples;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread reader;
    private volatile boolean running;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        int rate = (int) sampleRate;
        int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // około 0,2 s dźwięku na jedno czytanie
        bufferSamples = Math.max(min / 2, rate / 5);
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSamples * 2);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("nie można uruchomić nagrywania");
        }
    }

    /**
     * This stub takes no timeout and never calls onTimeout, unlike Vosk's SpeechService, which
     * also has a startListening overload with a timeout that stops listening after that time and
     * reports it through onTimeout.
     */
    public boolean startListening(final RecognitionListener listener) {
        if (reader != null) return false;
        running = true;
        reader = new Thread(new Runnable() {
            @Override public void run() { read(listener); }
        }, "vosk-mic");
        reader.start();
        return true;
    }

    private void read(final RecognitionListener listener) {
        short[] buf = new short[bufferSamples];
        try {
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IOException("mikrofon zajęty");
            }
            while (running) {
                int n = recorder.read(buf, 0, buf.length);
                if (n < 0) throw new IOException("błąd odczytu mikrofonu: " + n);
                if (n == 0) continue;
                final boolean full;
                final String json;
                synchronized (recognizer) {   // reset() przychodzi z wątku głównego
                    full = recognizer.acceptWaveForm(buf, n);
                    json = full ? recognizer.getResult() : recognizer.getPartialResult();
                }
                main.post(new Runnable() { @Override public void run() {
                    if (full) listener.onResult(json); else listener.onPartialResult(json);
                }});
            }
            recorder.stop();
            final String last = recognizer.getFinalResult();
            main.post(new Runnable() { @Override public void run() { listener.onFinalResult(last); }});
        } catch (final Exception e) {
            running = false;
            main.post(new Runnable() { @Override public void run() { listener.onError(e); }});
        }
    }

    /** Kończy czytanie; wynik końcowy trafia do onFinalResult. */
    public boolean stop() {
        if (reader == null) return false;
        running = false;
        try {
            reader.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        reader = null;
        return true;
    }

    public void reset() {
        synchronized (recognizer) { recognizer.reset(); }
    }

    public void shutdown() {
        stop();
        recorder.release();
    }
}
