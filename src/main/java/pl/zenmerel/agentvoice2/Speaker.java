package pl.zenmerel.agentvoice2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Czytanie odpowiedzi syntezatorem mowy (głos polski).
 * <ul>
 *   <li>tekst dzielony na kawałki po zdaniach, grupowane do ustalonej długości,</li>
 *   <li>PAUZA/WZNOWIENIE: pamiętamy czas startu każdego kawałka; wznowienie zaczyna
 *       od kawałka rozpoczętego co najmniej 15 s wcześniej,</li>
 *   <li>strażnik: gdy syntezator nie ruszy (ponowienia) albo nie zgłosi końca,
 *       wypowiedź jest domykana sama.</li>
 * </ul>
 */
public class Speaker {
    /** Meldunek o końcu wypowiedzi. */
    interface Done { void onDone(); }

    /** Zgłoszenie interwencji strażnika (brak startu / brak zdarzenia końca). */
    interface Watch { void onRescue(String reason); }

    private static final int MAX_UTTERANCE = 3000; // limit długości kawałka mówionego
    private static final long WATCH_TICK_MS = 500;
    private static final long START_TIMEOUT_MS = 6000; // cisza po zleceniu → ratunek
    private static final long REWIND_MS = 15_000;  // o ile cofnąć przy wznowieniu
    private static final long END_SILENCE_MS = 1500; // cisza po mówieniu bez zdarzenia końca
    private static final int MAX_RETRIES = 2;      // ile razy ponowić start

    /** Docelowa długość grupy zdań w jednym kawałku. */
    private static final int GROUP_CHARS = 960;

    private TextToSpeech tts;
    private boolean ready;

    /** Kawałki bieżącej wypowiedzi i czas startu każdego z nich. */
    private final List<String> parts = new ArrayList<String>();
    /**
     * Wall-clock start time of each part, where 0 means not yet started. Reallocated on every
     * say().
     */
    private long[] startedAt = new long[0];
    private int current = -1;          // numer kawałka grającego teraz
    private boolean paused = false;
    private int resumeFrom = 0;        // od którego kawałka lecieć po wznowieniu
    private boolean stopping = false;  // zdarzenia wywołane przez nasze stop() nie domykają wypowiedzi

    private Done pending;                            // wołane raz na wypowiedź

    /** Czy syntezator ruszył z bieżącą wypowiedzią. */
    private boolean started = false;
    private long lastEvent = 0;                      // ostatni znak życia syntezatora
    private int retries = 0;

    private Watch watch;
    private final Handler watchUi = new Handler(Looper.getMainLooper());
    private Runnable watchTask;

    Speaker(Context ctx, final Runnable onReady) {
        tts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    // ready is true only with a usable Polish locale. onReady runs even when init
                    // fails, so callers must check ready().
                    int r = tts.setLanguage(new Locale("pl", "PL"));
                    ready = (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED);
                }
                if (onReady != null) onReady.run();
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {
                int i = idx(id);
                long[] starty = startedAt;   // say()/stop() podmieniają tablicę na wątku głównym
                started = true;
                lastEvent = System.currentTimeMillis();
                // Only ids of the form "s<index>" within the current parts update current and
                // startedAt. Other ids just count as a sign of life.
                if (i >= 0 && i < starty.length) { current = i; starty[i] = System.currentTimeMillis(); }
            }
            @Override public void onDone(String id) {
                lastEvent = System.currentTimeMillis();
                // Koniec wypowiedzi tylko po ostatnim kawałku, nie w trakcie naszego stop() ani w pauzie.
                if (stopping || paused) return;
                // Intermediate parts only refresh lastEvent. Only the last index ends the
                // utterance.
                if (idx(id) == parts.size() - 1) finish();
            }
            @Override public void onError(String id) {
                // An error on any part ends the whole utterance, and later parts are not waited
                // for. An error after a pause's stop is not one.
                if (!stopping && !paused) finish();
            }
        });
    }

    boolean ready() { return ready; }

    /** Czy syntezator właśnie mówi? */
    boolean speaking() { return tts != null && tts.isSpeaking(); }

    boolean paused() { return paused; }

    /** Opis głosu: nazwa i czy wymaga sieci. */
    String info() {
        if (tts == null) return "TTS: brak";
        StringBuilder s = new StringBuilder();
        try {
            Voice v = tts.getVoice();
            if (v != null) {
                s.append(v.getName());
                s.append(v.isNetworkConnectionRequired() ? " (wymaga sieci!)" : " (offline)");
            } else {
                s.append(tts.getDefaultEngine());
            }
        } catch (Exception e) { s.append("nieznany"); }
        return "TTS: " + (ready ? "polski ok" : "BRAK POLSKIEGO") + " \u2014 " + s;
    }

    void say(String text, final Done onDone) {
        // Empty text reports done at once, without touching the synthesizer or stopping the
        // current speech.
        if (tts == null || text == null || text.trim().isEmpty()) {
            if (onDone != null) onDone.onDone();
            return;
        }
        // pending is replaced before hardStop, so the previous utterance's callback is dropped and
        // never called.
        pending = onDone;
        hardStop();
        retries = 0;
        parts.clear();
        parts.addAll(sentences(text));
        startedAt = new long[parts.size()];
        current = -1;
        paused = false;
        resumeFrom = 0;
        speakFrom(0);
    }

    /** Wstrzymaj wypowiedź; wznowienie zacznie od ostatniego kawałka rozpoczętego
     *  nie później niż REWIND_MS temu. */
    void pause() {
        if (tts == null || parts.isEmpty() || paused) return;
        // Parts that never started keep 0 and are skipped. Example: starts at 0, 10000 and 20000
        // ms with a pause at 28000 give cut 13000 and resume from part 1. If no part started that
        // early, resume is from 0.
        long cut = System.currentTimeMillis() - REWIND_MS;
        int from = 0;
        for (int i = 0; i < parts.size(); i++) {
            if (startedAt[i] > 0 && startedAt[i] <= cut) from = i;   // najpóźniejszy start ≤ cut
        }
        resumeFrom = from;
        paused = true;
        hardStop();
    }

    void resume() {
        if (tts == null || parts.isEmpty() || !paused) return;
        paused = false;
        speakFrom(resumeFrom);
    }

    void stop() {
        hardStop();
        parts.clear();
        startedAt = new long[0];
        current = -1;
        paused = false;
        resumeFrom = 0;
        pending = null;
    }

    void shutdown() {
        stop();
        if (tts != null) { tts.shutdown(); tts = null; }
    }

    private void speakFrom(int from) {
        // An out-of-range start still goes through finish(), so the caller's callback is not lost.
        if (from < 0 || from >= parts.size()) { finish(); return; }   // nic do powiedzenia
        stopping = false;
        started = false;
        lastEvent = System.currentTimeMillis();
        for (int i = from; i < parts.size(); i++) {
            // pierwszy kawałek czyści kolejkę, kolejne są dokładane
            speakCompat(parts.get(i), i == from ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, "s" + i);
        }
        startWatch(from);
    }

    // --- strażnik startu i końca wypowiedzi ---

    private void startWatch(final int from) {
        stopWatch();
        watchTask = new Runnable() {
            @Override public void run() {
                // While paused or with nothing pending the task returns without reposting, which
                // ends the watcher.
                if (tts == null || pending == null || paused) return;
                long teraz = System.currentTimeMillis();
                boolean mowi = speaking();
                if (mowi) { lastEvent = teraz; started = true; }
                // retries is reset only in say(), so one utterance gets at most two restarts,
                // resumes included.
                if (!started && teraz - lastEvent > START_TIMEOUT_MS) {
                    if (retries < MAX_RETRIES) {
                        retries++;
                        Log.w(Audio.TAG, "TTS: nie ruszylo, ponawiam (" + retries + "/" + MAX_RETRIES + ")");
                        rescue("brak startu \u2014 ponowienie " + retries + "/" + MAX_RETRIES);
                        // speakFrom restarts the watcher with a fresh task, so this task returns
                        // without reposting.
                        speakFrom(from);
                    } else {
                        Log.e(Audio.TAG, "TTS: nie ruszylo mimo ponowien, domykam");
                        rescue("brak startu \u2014 poddaj\u0119 si\u0119");
                        finish();
                    }
                    return;
                }
                // lastEvent is refreshed on every tick while speaking. This therefore measures 1.5
                // s of silence since speech was last seen.
                if (started && !mowi && teraz - lastEvent > END_SILENCE_MS) {
                    // Syntezator przestał mówić, ale nie zgłosił końca — domykamy sami.
                    Log.w(Audio.TAG, "TTS: brak zdarzenia konca, domykam sam");
                    rescue("brak zdarzenia ko\u0144ca");
                    finish();
                    return;
                }
                watchUi.postDelayed(this, WATCH_TICK_MS);
            }
        };
        watchUi.postDelayed(watchTask, WATCH_TICK_MS);
    }

    private void stopWatch() {
        if (watchTask != null) { watchUi.removeCallbacks(watchTask); watchTask = null; }
    }

    private void rescue(String co) {
        if (watch != null) watch.onRescue(co);
    }

    void setWatch(Watch w) { watch = w; }

    private void hardStop() {
        stopWatch();
        if (tts != null) {
            stopping = true;   // zdarzenia wywołane przez stop() nie są końcem wypowiedzi
            tts.stop();
            stopping = false;
        }
    }

    /** Koniec wypowiedzi — wyłącz strażnika i zamelduj raz. */
    private void finish() {
        stopWatch();
        // pending is cleared before the callback, so each say() reports at most once even if both
        // the watcher and onDone arrive.
        Done d = pending;
        pending = null;
        current = -1;
        if (d != null) d.onDone();
    }

    private static int idx(String id) {
        if (id != null && id.startsWith("s")) {
            try { return Integer.parseInt(id.substring(1)); } catch (NumberFormatException e) { return -1; }
        }
        return -1;
    }

    private void speakCompat(String text, int queue, String id) {
        tts.speak(text, queue, null, id);
    }

    /** Podział tekstu po zdaniach na kawałki do mówienia. Krótkie zdania łączymy
     *  w grupy do GROUP_CHARS znaków, zbyt długie tniemy na MAX_UTTERANCE. */
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<String>();
        StringBuilder group = new StringBuilder();
        // Splits after ., !, ? or a newline followed by whitespace, and the punctuation stays with
        // its sentence.
        for (String s : text.split("(?<=[.!?\\n])\\s+")) {
            String t = s.trim();
            if (t.isEmpty()) continue;
            // Cuts every 3000 characters with no regard to word boundaries. The open group is
            // flushed first to keep order. A 7000-character sentence gives 3000, 3000, then 1000
            // that joins a group.
            while (t.length() > MAX_UTTERANCE) {
                flush(out, group);
                out.add(t.substring(0, MAX_UTTERANCE));
                t = t.substring(MAX_UTTERANCE);
            }
            if (group.length() > 0) group.append(' ');
            group.append(t);
            // A group closes only after passing the limit, so it can overshoot. For example 900 +
            // space + 500 gives 1401 characters.
            if (group.length() >= GROUP_CHARS) flush(out, group);
        }
        flush(out, group);
        // Reached only when the text is all whitespace.
        if (out.isEmpty()) out.add(text);
        return out;
    }

    private static void flush(List<String> out, StringBuilder group) {
        if (group.length() > 0) {
            out.add(group.toString());
            group.setLength(0);
        }
    }
}
