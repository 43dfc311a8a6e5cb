package pl.zenmerel.agentvoice2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * Silnik aplikacji: mikrofon, rozpoznanie mowy, wysyłka tur, odbiór odpowiedzi i czytanie.
 *
 * Po przeczytaniu odpowiedzi:
 *  - tryb głosowy (cfg.textMode()==false): wracamy do nasłuchu mikrofonu;
 *  - tryb tekstowy (cfg.textMode()==true): mikrofon staje (IDLE).
 * Odpowiedź czytana na głos, gdy cfg.speak() i synteza gotowa; przycisk zestawu pauzuje czytanie.
 */
public class VoiceService extends Service implements RecognitionListener {

    /**
     * IDLE is the only state without the wake lock. WORKING waits for a reply, and SPEAK_PAUSED is
     * a paused read.
     */
    public enum State { IDLE, LISTENING, PAUSED, WORKING, SPEAKING, SPEAK_PAUSED }
    interface Listener { void onChanged(); }

    public static final String ACTION_STOP  = "pl.zenmerel.agentvoice2.STOP";
    public static final String ACTION_PAUSE = "pl.zenmerel.agentvoice2.PAUSE";
    public static final String ACTION_QUIT  = "pl.zenmerel.agentvoice2.QUIT";
    private static final String CH_ID = "agent_voice";
    private static final int NOTIF_ID = 1;
    /**
     * The same rate is passed to Recognizer and SpeechService.
     */
    private static final float SAMPLE_RATE = 16000f;

    private static final long STILL_PAUSED_MS = 30_000;  // przypomnienie o pauzie

    private static final long PING_MS = 3_000;     // odstęp pingu serwera
    private static final int PING_FAILS = 2;       // tyle PORAŻEK z rzędu = serwer uznany za niedostępny
    private static final long OFFLINE_ALARM_MS = 20_000; // najczęstszy sygnał braku łączności
    private static final String INTERNET_CHECK_URL = "https://www.google.com";
    private static final int NET_CHECK_TIMEOUT_MS = 3000;
    private static final long USAGE_MS = 300_000;        // 5 min, odstęp odpytywania limitów
    private static final long USAGE_RETRY_MS = 300_000;

    private final IBinder binder = new LocalBinder();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService net = Executors.newSingleThreadExecutor();

    private Cfg cfg;
    private Store store;
    private Proto proto;
    private Audio audio;
    private Earcons snd;
    private Speaker speaker;
    private Przerwanie przerwanie;
    private Model model;
    private SpeechService speech;
    private Listener listener;

    /**
     * Read from the net and ping threads as well.
     */
    private volatile State state = State.IDLE;
    private final StringBuilder utterance = new StringBuilder(); // bufor bieżącej wypowiedzi (scalony między przerwami)
    private String partial = "";
    /** Tura wysłana, na którą jeszcze nie przyszła odpowiedź — zapamiętana do wyświetlenia. */
    private String sendingMsgId = null;
    private String sendingText = "";
    private int conv = 0;
    private String status = "";
    /** Agent żyje? false = zapauzowany (wg poll). */
    private boolean agentAlive = true;
    /** Czy serwer odpowiada — wg pingu. */
    private boolean online = true;
    private int pingFails = 0;
    private long lastOfflineAlarm = 0;
    /** Poziom niedostępności z ostatniej diagnozy: 0=zdrowo 1=brak internetu 2=Pi 3=sam serwer. */
    private volatile int netLevel = 0;
    /** Wiersz limitów/kontekstu do powiadomienia. "" gdy nic do pokazania. */
    private String usageLine = "";
    /** E-mail konta (wiersz u góry ekranu). Pobierany raz przy starcie; "" dopóki nie przyszedł. */
    private String accountEmail = "";
    private int micTry = 0;

    /** Ostatni odczyt poziomu baterii w procentach. */
    private int battLevel = -1;
    /** Ostatnio ogłoszony próg baterii. */
    private int battAnnouncedGrid = -1;
    /** Pierwszy odczyt tylko ustala próg, niczego nie ogłasza. */
    private boolean battInitialized = false;
    /** Stan do powrotu po ogłoszeniu poziomu baterii. */
    private State battReturnTo = null;
    /** Trwa zamykanie — note() nie odtwarza już powiadomienia. */
    private volatile boolean quitting = false;
    /** Stan do wznowienia po rozmowie telefonicznej. null = nic do wznowienia. */
    private State wrocDo = null;
    /** Wejście w WORKING bez sygnału wysłania (powrót po ogłoszeniu albo czekanie na ciąg dalszy). */
    private boolean quietWorking = false;

    /** Ostatnia znana faza pracy narzędzia z poll — kategoria szumu (Earcons.noiseStart). "wait" zanim coś przyjdzie. */
    private volatile String toolPhase = "wait";
    /** Kategoria, dla której liczymy czas bez zmiany. null = jeszcze żadna. */
    private String audibleCategory = null;
    /** Od kiedy bieżąca kategoria trwa bez zmiany (ms) — co AUDIBLE_CONFIRM_MS ciche potwierdzenie. */
    private long audibleConfirmAt = 0;
    private static final long AUDIBLE_CONFIRM_MS = 30_000;
    /** Czy od wejścia w nasłuch nie wysłano jeszcze tury. */
    private boolean fresh = true;
    /** seq odpowiedzi do potwierdzenia w następnym poll. 0 = brak. */
    private long pendingAck = 0;
    /** seq ostatnio przeczytanej odpowiedzi. 0 = żadna. */
    private long lastSeqSpoken = 0;

    /** Czekamy na ciąg dalszy odpowiedzi. */
    private volatile boolean waitingContinuation = false;

    /** Kolejka odpowiedzi do przeczytania. */
    private final ArrayDeque<Store.Turn> speakQueue = new ArrayDeque<>();

    /** Serwer potwierdził brak kontynuacji w trakcie czytania — domknąć turę po jego zakończeniu. */
    private boolean pendingCloseContinuation = false;

    /** Osobny wątek dla pingu, konta i zużycia — nie stoi w kolejce za wysyłką. */
    private final ExecutorService pings = Executors.newSingleThreadExecutor();
    /** Jedna próba naraz: pętla pingu nie nadeśle nowej, gdy poprzednia jeszcze wisi. */
    private final AtomicBoolean pinging = new AtomicBoolean(false);

    /** Surowy ACTION_MEDIA_BUTTON — tylko do logu zdarzeń. */
    private final BroadcastReceiver mediaBtnRaw = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            zdarzenie("media-btn-raw", "ACTION_MEDIA_BUTTON keyCode=" + (k != null ? k.getKeyCode() : "null")
                    + " action=" + (k != null ? k.getAction() : "null") + " state=" + state);
        }
   };
    private Runnable pollTask;
    private Runnable pingTask;
    private Runnable pausedTask;
    private MediaSession media;
    private PowerManager.WakeLock wake;

    // --- poziom baterii / ogłoszenia słowne ---
    private final BroadcastReceiver battReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, -1);
            // Incomplete battery data is ignored. Until the first valid reading, nothing is
            // announced.
            if (level < 0 || scale <= 0) return;
            // For example, level 37 with scale 50 gives 74 %.
            final int pct = Math.round(level * 100f / scale);
            ui.post(new Runnable() { @Override public void run() {
                battLevel = pct;
                if (!battInitialized) {
                    battAnnouncedGrid = battGrid(pct); // pierwszy stan = miara, nie skok
                    battInitialized = true;
                    return;
                }
                batteryMaybeAnnounce();
            }});
        }
    };

    //============================================================================== cykl życia

    @Override public void onCreate() {
        super.onCreate();
        cfg = new Cfg(this);
        store = new Store(this);
        proto = new Proto(cfg);
        audio = new Audio(this, cfg);
        snd = new Earcons();
        speaker = new Speaker(this, new Runnable() { @Override public void run() { changed(); }});
        speaker.setWatch(new Speaker.Watch() {
            @Override public void onRescue(String co) { zdarzenie("straznik-mowy", co); setStatus("synteza: " + co); }
        });
        // Continues the conversation number from the last stored turn.
        Store.Turn t = store.lastAny();
        if (t != null) conv = t.conv;
        przerwanie = new Przerwanie(this, new Przerwanie.Sluchacz() {
            @Override public void naZatrzymanie() {
                zdarzenie("przerwanie", "naZatrzymanie, state=" + state);
                ui.post(new Runnable() { @Override public void run() { wstrzymajNaRozmowe(); }});
            }
            @Override public void naZwolnienie() {
                zdarzenie("przerwanie", "naZwolnienie, state=" + state);
                ui.post(new Runnable() { @Override public void run() { gotowyDoPowrotu(); }});
            }
            @Override public void diag(final String msg) {
                ui.post(new Runnable() { @Override public void run() { zdarzenie("przerwanie-raw", msg + " state=" + state); }});
            }
        });
        przerwanie.start();
        setupMediaButton();
        // Foreground starts before the model load and network loops begin.
        startForeground(NOTIF_ID, notification());
        loadModel();
        startPolling();
        startPing();
        startUsage();
        refreshAccountOnce();
        registerReceiver(battReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mediaBtnRaw, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
        // Turns and controls queued before the last shutdown are sent on start.
        net.execute(new Runnable() { @Override public void run() { drainAll(); }}); // zaległa kolejka z poprzedniego uruchomienia
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. That is treated like a plain start.
        String akcja = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(akcja) || ACTION_QUIT.equals(akcja)) {
            quitAll();                 // „Zakończ pracę”
            return START_NOT_STICKY;   // po zabiciu NIE wstawaj sam
        }
        if (ACTION_PAUSE.equals(akcja)) { togglePause(); return START_STICKY; }
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    @Override public void onDestroy() {
        stopListening();
        if (przerwanie != null) przerwanie.stop();
        unregisterReceiver(battReceiver);
        unregisterReceiver(mediaBtnRaw);
        snd.shutdown(); speaker.shutdown(); audio.shutdown();
        if (media != null) media.release();
        releaseWake();
        // Drops pending polls, pings, reminders and delayed sounds before the executors are shut
        // down.
        ui.removeCallbacksAndMessages(null);
        net.shutdownNow();
        pings.shutdownNow();
        super.onDestroy();
    }

    //============================================================================== gettery dla UI

    void setListener(Listener l) { this.listener = l; }
    State state() { return state; }
    String status() { return status; }
    boolean online() { return online; }
    /** E-mail konta do górnego paska; "" = nie pobrany / brak / błąd. */
    String accountEmail() { return accountEmail; }
    boolean agentAlive() { return agentAlive; }
    int conv() { return conv; }
    void setConv(int c) { conv = c; }
    String partial() { return partial; }
    /** Tura wysłana, jeszcze bez odpowiedzi — UI pokazuje ją od razu. */
    String sendingText() { return sendingMsgId == null ? "" : sendingText; }
    boolean sending() { return sendingMsgId != null; }

    boolean fresh() { return fresh; }
    String audioInfo() { return audio.info(); }
    String ttsInfo() { return speaker.info(); }
    boolean modelReady() { return model != null; }
    boolean speakerReady() { return speaker.ready(); }
    boolean headsetMic() { return audio.hasHeadsetMic(); }

    Store store() { return store; }
    Proto proto() { return proto; }

    //============================================================================== stan

    private void setState(State to) {
        if (state == to) return;
        State from = state;
        state = to;
        zdarzenie("stan", from + " -> " + to);
        // Leaving WORKING by any path stops the noise and clears quietWorking, so the flag cannot
        // carry over into a later entry.
        if (to != State.WORKING) { snd.noiseStop(); quietWorking = false; }   // każde wyjście z pracy tnie szum
        stopPausedReminder();         // każda zmiana stanu kasuje przypomnienie o pauzie

        // The wake lock follows the state: held in every state except IDLE.
        holdWake(to != State.IDLE);

        switch (to) {
            case LISTENING:
                // z PAUSED = wznowienie; każde inne wejście = świeży nasłuch
                if (from == State.PAUSED) snd.resumed(); else fresh = true;
                ensureMic();
                break;
            case PAUSED:
                snd.paused();
                startPausedReminder(); // co 30 s przypomnienie o pauzie
                break;
            case WORKING:
                audibleCategory = null;
                stopListening();
                audio.media();
                if (!quietWorking) {
                    snd.command();     // potwierdzenie wysłania
                    toolPhase = "send";
                }
                quietWorking = false;
                // szum dopiero po wybrzmieniu potwierdzenia
                ui.postDelayed(new Runnable() { @Override public void run() {
                    if (state == State.WORKING) snd.noiseStart(toolPhase);
                }}, 1300);
                break;
            case SPEAKING:
                stopListening();
                audio.media();
                if (from == State.SPEAK_PAUSED) snd.resumed();
                break;
            case IDLE:
                stopListening();
                audio.media();
                break;
            case SPEAK_PAUSED:
                snd.paused();          // pauza czytania — jak pauza nasłuchu
                break;
        }
        // Posted rather than called, so the announcement's own setState(SPEAKING) does not run
        // inside the state change still in progress.
        if (to == State.WORKING || to == State.PAUSED) {
            ui.post(new Runnable() { @Override public void run() { batteryMaybeAnnounce(); }});
        }
        changed();
    }

    private void changed() {
        ui.post(new Runnable() { @Override public void run() {
            note();
            if (listener != null) listener.onChanged();
        }});
    }

    private void setStatus(String s) { status = s; changed(); }

    //============================================================================== mikrofon

    void startListening() {
        if (state == State.LISTENING || state == State.PAUSED) return;
        zdarzenie("start-nasluch", "nacisniecie, sco=" + audio.scoActive());
        snd.resumed();
        // The resume sound plays first, and listening begins 2 s later. A second press in that
        // time schedules another setState, which does nothing because the state is already
        // LISTENING.
        ui.postDelayed(new Runnable() { @Override public void run() { setState(State.LISTENING); }}, 2000);
    }

    void stopAll() {
        boolean bylAktywny = state != State.IDLE;
        setState(State.IDLE);
        // The sound is played only if something was actually stopped. It is delayed 600 ms so it
        // comes after the state change's own audio switch.
        if (bylAktywny) {
            zdarzenie("stop-nasluch", "zaplanowano sygnal za 600ms");
            ui.postDelayed(new Runnable() { @Override public void run() {
                zdarzenie("stop-nasluch", "sygnal odtwarzany teraz");
                snd.incoming();
            }}, 600);
        }
    }

    /**
     * „Zakończ pracę” z powiadomienia — zatrzymuje dźwięki, czyści kolejki, zdejmuje
     * powiadomienie i kończy serwis.
     */
    void quitAll() {
        quitting = true;                     // ZANIM setState — note() nie odtworzy już powiadomienia
        setState(State.IDLE);
        speaker.stop();
        speakQueue.clear();
        pendingCloseContinuation = false;
        snd.noiseStop();
        if (pollTask != null) ui.removeCallbacks(pollTask);
        if (pingTask != null) ui.removeCallbacks(pingTask);
        stopPausedReminder();
        if (przerwanie != null) przerwanie.stop();
        if (media != null) media.setActive(false);
        releaseWake();
        // Also drops callbacks already posted by the setState and changed() calls above, so no
        // notification or delayed step runs after quitting.
        ui.removeCallbacksAndMessages(null);
        stopForeground(true);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(NOTIF_ID);
        stopSelf();
    }

    void togglePause() {
        if (state == State.PAUSED) setState(State.LISTENING);
        else if (state == State.LISTENING) setState(State.PAUSED);
        else if (state == State.IDLE) startListening();
    }

    /** Zmiana źródła mikrofonu — restart nasłuchu, jeśli trwa. */
    void micSourceChanged() {
        if (state != State.LISTENING && state != State.PAUSED) return;
        stopListening();
        micTry = 0;
        ensureMic();
    }

    private void ensureMic() {
        if (model == null) {
            Log.w(Audio.TAG, "ensureMic: model jeszcze nie gotowy");
            setStatus("model jeszcze się rozpakowuje");
            return;
        }
        // A recognizer that is already running on a live SCO link is kept. Without this check, a
        // second call would tear it down and start a new one.
        if (speech != null && audio.scoStillUp()) {
            Log.i(Audio.TAG, "ensureMic: nasluch juz stoi na SCO");   // guard przeciw podwojnemu startowi
            return;
        }
        stopListening();
        setStatus(cfg.phoneMic() ? "włączam mikrofon telefonu…"
                                 : "łączę mikrofon zestawu…");
        // Nasłuch rusza dopiero, gdy tor mikrofonu jest gotowy.
        audio.mic(new Audio.Ready() {
            @Override public void onReady(boolean ok) {
                Log.i(Audio.TAG, "ensureMic: SCO ready=" + ok + ", proba=" + micTry);
                zdarzenie("start-nasluch", "sco-ready ok=" + ok + " proba=" + micTry);
                if (ok) {
                    micTry = 0;
                    startVosk();
                    return;
                }
                // tor nie wstał — jedna ponowna próba, potem błąd
                if (micTry == 0) {
                    micTry = 1;
                    setStatus("mikrofon nie odpowiedział — próbuję jeszcze raz");
                    ui.postDelayed(new Runnable() { @Override public void run() {
                        if (state == State.LISTENING || state == State.PAUSED) ensureMic();
                    }}, 1200);
                } else {
                    micTry = 0;
                    snd.error();
                    setState(State.IDLE);
                    setStatus("BRAK mikrofonu zestawu — podłącz zestaw albo włącz mikrofon telefonu w ustawieniach");
                }
            }
        });
    }

    private void startVosk() {
        try {
            Recognizer rec = new Recognizer(model, SAMPLE_RATE);
            speech = new SpeechService(rec, SAMPLE_RATE);
            speech.startListening(this);
            Log.i(Audio.TAG, "startVosk: nasluch ruszyl, tor=" + audio.info());
            setStatus("");
        } catch (IOException e) {
            Log.e(Audio.TAG, "startVosk: BLAD " + e.getMessage(), e);
            setStatus("mikrofon: " + e.getMessage());
            snd.error();
        }
    }

    private void stopListening() {
        if (speech != null) {
            try { speech.stop(); speech.shutdown(); } catch (Exception ignored) {}
            speech = null;
        }
    }

    /** Otwiera model mowy w tle; po otwarciu podejmuje nasłuch, jeśli czeka. */
    void loadModel() {
        if (!Models.present(this)) {
            Log.w(Audio.TAG, "model: brak w " + Models.dir(this));
            setStatus("BRAK MODELU mowy — pobierz w ustawieniach");
            return;
        }
        final String path = Models.dir(this).getAbsolutePath();
        new Thread(new Runnable() { @Override public void run() {
            try {
                final Model m = new Model(path);
                ui.post(new Runnable() { @Override public void run() {
                    model = m;
                    setStatus("");
                    // A listen request made before the model was open is picked up here once it is
                    // ready.
                    if ((state == State.LISTENING || state == State.PAUSED) && speech == null) {
                        Log.i(Audio.TAG, "model gotowy — podejmuje nasluch");
                        micTry = 0;
                        ensureMic();
                    }
                }});
            } catch (final Exception e) {
                Log.e(Audio.TAG, "model: nie otwarto", e);
                final String msg = e.getMessage();
                ui.post(new Runnable() { @Override public void run() { setStatus("model: " + msg); }});
            }
        }}, "vosk-model").start();
    }

    //============================================================================== Vosk RecognitionListener

    @Override public void onResult(String hypothesis) {
        // Results are still accepted in PAUSED so the recognizer keeps running. handle() appends
        // text and acts on SEND only in LISTENING, so speech during a pause is dropped.
        if (state != State.LISTENING && state != State.PAUSED) return;   // po stop() resztki nie wchodzą w bufor
        String t = textOf(hypothesis);
        if (t.isEmpty()) return;
        Log.i(Audio.TAG, "onResult: \"" + t + "\"");
        handle(t);
    }

    @Override public void onFinalResult(String hypothesis) { }

    @Override public void onPartialResult(String hypothesis) {
        // Partials are ignored in PAUSED, so nothing spoken during a pause shows on screen.
        if (state != State.LISTENING) return;
        String t = textOf(hypothesis, "partial");
        if (t.isEmpty()) return;
        // Shows the merged buffer followed by the words being recognised now.
        partial = utterance.length() > 0 ? utterance + " " + t : t;
        if (listener != null) ui.post(new Runnable() { @Override public void run() {
            if (listener != null) listener.onChanged();
        }});
    }

    @Override public void onError(Exception e) {
        setStatus("rozpoznawanie: " + e.getMessage());
    }

    @Override public void onTimeout() { }

    //============================================================================== bufor i komendy

    private void handle(String text) {
        // A part's text is appended before its command is handled, so words before SEND in the
        // same result are part of the sent turn.
        for (Txt.Part p : Txt.parse(text, cfg.cmds())) {
            if (state == State.LISTENING) {
                if (!p.text.isEmpty()) {
                    if (utterance.length() > 0) utterance.append(' ');
                    utterance.append(p.text);
                }
            }
            if (p.cmd == null) continue;
            switch (p.cmd) {
                case SEND:    if (state == State.LISTENING) send(); break;
            }
        }
        // After a final result, partial falls back to the buffer alone. After a send, it is empty.
        partial = utterance.toString();
        changed();
    }

    private void send() {
        String t = utterance.toString().trim();
        utterance.setLength(0);
        partial = "";
        // The buffer is already cleared, so an empty turn is dropped, not kept for the next
        // attempt.
        if (!Txt.meaningful(t)) { snd.error(); setStatus("pusta tura — nie wysłano"); return; }
        submit(t, "voice");
        setState(State.WORKING);
    }

    /** Kolejkuje turę do wysłania (głos albo tekst z ekranu) i od razu próbuje ją doręczyć. */
    void submit(String t, String kanal) {
        if (!Txt.meaningful(t)) return;
        String msgId = UUID.randomUUID().toString();
        store.queue(msgId, t, kanal);
        sendingMsgId = msgId;
        sendingText = t;
        fresh = false;
        // Typed turns also move the service into WORKING. A voice send is already there or gets
        // there here.
        if (state != State.WORKING) setState(State.WORKING);
        changed();
        net.execute(new Runnable() { @Override public void run() { drainAll(); }});
    }

    /** Przycisk „Wyczyść” — kasuje bufor rozpoznania. */
    void clearBuffer() {
        Log.i(Audio.TAG, "clearBuffer: kasuje " + utterance.length() + " znakow");
        utterance.setLength(0);
        partial = "";
        // The recognizer is reset as well, so words half-spoken at the moment of clearing do not
        // come back in the next result.
        if (speech != null) try { speech.reset(); } catch (Exception ignored) {} // reset silnika ubija bieżący fragment mowy
        changed();
    }

    /** Czy bufor rozpoznania jest pusty. */
    boolean bufferEmpty() {
        return utterance.length() == 0 && partial.isEmpty();
    }

    private static String textOf(String json) { return textOf(json, "text"); }
    private static String textOf(String json, String key) {
        try { return new JSONObject(json).optString(key, "").trim(); }
        catch (Exception e) { return ""; }
    }

    //============================================================================== wysyłka (drenaż kolejki)

    /**
     * Wpisuje sterowanie do kolejki i natychmiast próbuje doręczyć. Wynik odbiera
     * consumeControlResult().
     */
    String submitControl(String type, JSONObject payload) {
        String msgId = UUID.randomUUID().toString();
        // A missing payload is stored as an empty JSON object.
        store.queueControl(msgId, type, payload == null ? "{}" : payload.toString());
        changed();
        net.execute(new Runnable() { @Override public void run() { drainAll(); }});
        return msgId;
    }

    /**
     * Accessed only through the two synchronized methods below.
     */
    private String doneControlMsgId;
    private JSONObject doneControlResult;

    /** Zwraca (jednorazowo) wynik sterowania o podanym msgId, jeśli już przyszedł; inaczej null. */
    synchronized JSONObject consumeControlResult(String msgId) {
        // Only one finished result is kept. A newer control result overwrites an older one that
        // was not consumed, and a second consume of the same msgId returns null.
        if (msgId == null || !msgId.equals(doneControlMsgId)) return null;
        JSONObject r = doneControlResult;
        doneControlMsgId = null;
        doneControlResult = null;
        return r;
    }

    private synchronized void noteControlResult(String msgId, JSONObject result) {
        doneControlMsgId = msgId;
        doneControlResult = result;
    }

    /** Najpierw sterowanie, potem tury. */
    private void drainAll() {
        drainControlOutbox();
        drainOutbox();
    }

    private void drainControlOutbox() {
        for (Store.PendingControl p : store.pendingControl()) {
            Proto.Res r;
            switch (p.type) {
                case "interrupt": r = proto.interrupt(p.msgId); break;
                case "agent_stop": r = proto.agentStop(p.msgId); break;
                case "agent_start": r = proto.agentStart(p.msgId); break;
                case "cwd": r = applyCwdSequence(p); break;
                default:
                    // nieznany typ nigdy nie wyjdzie — porzucamy, żeby nie zatkał kolejki
                    zdarzenie("sterowanie", "nieznany typ " + p.type + " (" + p.msgId + "), porzucam");
                    // Marked sent so an unknown type does not block the queue on every drain.
                    store.markControlSent(p.msgId);
                    continue;
            }
            // Code 0 means no connection. The loop stops so later controls stay queued behind this
            // one and keep their order, and the entry remains for the next drain.
            if (r.code == 0) { store.bumpControlAttempt(p.msgId); break; } // brak połączenia — ponowimy później
            store.markControlSent(p.msgId);
            zdarzenie("sterowanie", p.type + " " + p.msgId + ": " + (r.ok() ? "ok" : "HTTP " + r.code));
            if (r.ok()) snd.tap();
            noteControlResult(p.msgId, r.body != null ? r.body : new JSONObject());
            changed();
        }
        store.purgeControlSent();
    }

    /** Zmiana katalogu: 1) stop agenta → 2) cwd → 3) start agenta. Wynikiem jest odpowiedź na cwd,
     *  chyba że któryś krok nie dostał połączenia. */
    private Proto.Res applyCwdSequence(Store.PendingControl p) {
        // Order matters: stop, then cwd, then start. The stop and start calls carry no msgId of
        // their own. Only the queued entry's msgId goes with the cwd request.
        Proto.Res r = proto.agentStop(null);
        if (r.code == 0) return r;
        String path;
        try { path = new JSONObject(p.payload).getString("path"); }
        catch (Exception e) { return localFail("zly payload cwd: " + e); }
        r = proto.setCwd(path, p.msgId);
        if (r.code == 0) return r;
        Proto.Res startR = proto.agentStart(null);
        // If the start gets an HTTP error, the cwd result is still returned. Only a start with no
        // connection replaces it.
        if (startR.code == 0) return startR;
        return r;
    }

    private static Proto.Res localFail(String reason) {
        Proto.Res r = new Proto.Res();
        r.code = -1;
        r.error = reason;
        return r;
    }

    /**
     * Wysyła zaległe tury po kolei. Przyjęta tura (accepted) znika z kolejki; brak połączenia
     * przerywa drenaż; odrzucona przez serwer po MAX_SEND_ATTEMPTS próbach jest porzucana.
     */
    private void drainOutbox() {
        for (Store.Pending p : store.pending()) {
            Proto.Res r = proto.say(p.msgId, p.text, p.channel);
            if (r.ok() && r.body.optBoolean("accepted", false)) {
                store.markSent(p.msgId);
                // sendingMsgId kasuje dopiero onNewTurn, gdy przyjdzie odpowiedź
                continue;
            }
            // With no connection, the remaining turns stay queued in order. pingOnce, pollOnce or
            // the next submit drain them again.
            if (r.code == 0) {
                store.bumpAttempt(p.msgId);   // brak połączenia — wrócimy później
                break;
            }
            // Attempts are counted per turn. Once the returned count reaches MAX_SEND_ATTEMPTS
            // (10), the turn is dropped with an error sound, and the rest of the queue continues.
            int prob = store.bumpAttempt(p.msgId);
            if (prob >= MAX_SEND_ATTEMPTS) {
                store.markSent(p.msgId);
                zdarzenie("wysylka", "porzucam po " + prob + " probach: " + p.msgId + " (HTTP " + r.code + ")");
                snd.error();
                setStatus("tura odrzucona przez serwer — porzucona");
            }
        }
        store.purgeSent();
        changed();
    }

    private static final int MAX_SEND_ATTEMPTS = 10;

    //============================================================================== pętla odbioru

    private void startPolling() {
        // The UI timer only hands the poll to the net executor. That runs polls one at a time, in
        // line with sending and log upload.
        pollTask = new Runnable() { @Override public void run() {
            net.execute(new Runnable() { @Override public void run() { pollOnce(); }});
        }};
        ui.postDelayed(pollTask, 500);
    }

    private void schedule(long delay) {
        // Removing first leaves at most one poll scheduled, whichever branch of pollOnce
        // reschedules.
        ui.removeCallbacks(pollTask);
        ui.postDelayed(pollTask, delay);
    }

    private void pollOnce() {
        // poll niesie potwierdzenie odpowiedzi, którego ack nie zdążył doręczyć
        long wiozeAck = pendingAck;
        Proto.Res r = proto.poll(wiozeAck);
        // Cleared only if no newer seq replaced it while the poll was in flight, so a newer
        // pending ack is never lost.
        if (r.ok() && wiozeAck > 0 && wiozeAck == pendingAck) pendingAck = 0;
        // Code 0 is no connection. Polling slows to 15 s, and the outbox is drained right away
        // anyway.
        if (r.code == 0) { schedule(15_000); drainAll(); return; }
        // Either an HTTP 503 or a body with state "unavailable" counts as the database being down.
        if (r.code == 503 || (r.body != null && "unavailable".equals(r.body.optString("state")))) {
            setStatus("serwer: baza niedostępna");
            schedule(15_000); return;
        }
        if (!r.ok())                           { setStatus("serwer: HTTP " + r.code); schedule(15_000); return; }

        // serwer prosi o log zdarzeń
        long chceLog = r.body.optLong("logs", 0);
        if (chceLog > 0) wyslijLog(chceLog);

        String st = r.body.optString("state", "?");
        if ("reply".equals(st)) {
            long seq = r.body.optLong("seq", 0);
            Store.Turn t = Proto.turnFromJson(r.body, conv);
            if (t.conv > 0) conv = t.conv;
            zdarzenie("odpowiedz", "seq=" + seq + " tura=" + t.turnNo + " czesc=" + t.partNo
                    + " ostatnia=" + t.finalPart + " znakow=" + (t.answer == null ? 0 : t.answer.length()));
            // The part is written to disk before it is acknowledged, so a reply the server
            // considers delivered is never held only in memory.
            store.putPart(t);                                   // NAJPIERW na dysk
            // Set before the ack call: if the ack fails, the next poll carries this seq and the
            // server gets its confirmation that way.
            pendingAck = seq;
            Proto.Res ackR = proto.ack(seq);
            if (ackR.ok()) pendingAck = 0;                     // potwierdzone od razu — nie wieź drugi raz
            // A seq at or below the last one read means the server resent a reply whose ack was
            // lost. It is stored again but not read a second time.
            if (seq > lastSeqSpoken) {                          // guard: powtórka po zgubionym ack
                lastSeqSpoken = seq;
                onNewTurn(t);
                // Limits are refreshed once a reply is complete.
                if (t.finalPart) refreshUsage();
            } else {
                zdarzenie("odpowiedz", "powtorka seq=" + seq + " — nie czytam");
            }
            schedule(3_000);
        } else if ("working".equals(st)) {
            // The server count includes the turn being worked on. For example, queue=3 shows "w
            // kolejce jeszcze 2", and 0 or 1 shows nothing.
            int czeka = Math.max(0, r.body.optInt("queue", 0) - 1);
            setStatus(czeka > 0 ? "w kolejce jeszcze " + czeka : "");
            String phase = r.body.optString("phase", "wait");
            // nowa faza zmienia szum tylko wtedy, gdy szum gra
            if (!phase.equals(toolPhase)) {
                toolPhase = phase;
                if ((state == State.WORKING) && snd.noiseRunning()) snd.noiseStart(toolPhase);
            }
            potwierdzStanSzumu(toolPhase);
            schedule(3_000);
        } else if ("continuing".equals(st)) {
            setStatus("czekam na ciąg dalszy odpowiedzi");
            potwierdzStanSzumu("continuing");
            schedule(3_000);
        } else if ("paused".equals(st)) {
            agentAlive = false;
            // "paused" and any other state both mean the server is no longer continuing, so a turn
            // still waiting for more is closed.
            if (waitingContinuation) domknijCzekajacaTure();
            setStatus("");
            schedule(15_000);
        } else {
            agentAlive = true;
            if (waitingContinuation) domknijCzekajacaTure();
            setStatus("");
            // Polls every 3 s while a reply is expected, otherwise every 15 s.
            schedule(state == State.WORKING ? 3_000 : 15_000);
        }
    }

    /** Gdy ta sama kategoria trwa bez zmiany co najmniej AUDIBLE_CONFIRM_MS — ciche potwierdzenie (tylko online). */
    private void potwierdzStanSzumu(String category) {
        // The first call for a category only sets the starting time. With polls about 3 s apart, a
        // tap comes roughly every 30 s while the category stays the same.
        long teraz = System.currentTimeMillis();
        if (!category.equals(audibleCategory)) {
            audibleCategory = category;   // nowa kategoria
            audibleConfirmAt = teraz;
            return;
        }
        if (teraz - audibleConfirmAt < AUDIBLE_CONFIRM_MS) return;
        // The window restarts even when offline, so going back online does not cause a burst of
        // taps.
        audibleConfirmAt = teraz;   // kolejne potwierdzenie dopiero po kolejnym oknie
        if (!online) return;
        snd.tap();
    }

    /** Zdarzenie: do logcata i do dziennika w Store (serwer może go zamówić). */
    void zdarzenie(String tag, String msg) {
        Log.i(Audio.TAG, tag + ": " + msg);
        store.log(tag, msg);
    }

    /** Wysyła serwerowi zdarzenia od podanego id (do 500 naraz). */
    private void wyslijLog(long od) {
        net.execute(new Runnable() { @Override public void run() {
            // An id of 1 or less sends from the start of the log, at most 500 events.
            List<Store.Event> zd = store.logSince(od > 1 ? od - 1 : 0, 500);
            if (zd.isEmpty()) return;
            JSONArray a = new JSONArray();
            for (Store.Event e : zd) try {
                JSONObject o = new JSONObject();
                o.put("id", e.id);
                o.put("ts", e.ts);
                o.put("tag", e.tag);
                o.put("msg", e.msg);
                a.put(o);
            } catch (Exception ignore) {}
            proto.sendLog(a);   // best-effort
        }});
    }

    //============================================================================== czytanie

    private void onNewTurn(final Store.Turn t) {
        ui.post(new Runnable() { @Override public void run() {
            agentAlive = true;     // przyszła tura = agent żyje
            sendingMsgId = null;
            sendingText = "";
            speakQueue.add(t);
            // While SPEAKING, the turn waits in the queue. finishSpeaking takes it when the
            // current read ends.
            if (state != State.SPEAKING) speakNext();
        }});
    }

    private void speakNext() {
        final Store.Turn t = speakQueue.poll();
        if (t == null) return;
        // A turn that is not read aloud still gets the incoming sound and goes through the same
        // finishing path, so the turn and continuation logic is the same either way.
        if (!cfg.speak() || !speaker.ready() || t.spoken) { snd.incoming(); finishSpeaking(t); return; }

        // Marked before reading begins, so a read that is cut off still counts as read.
        store.markSpoken(t.conv, t.turnNo);
        setState(State.SPEAKING);
        snd.incoming();
        speaker.say(t.toSpeak(), new Speaker.Done() { @Override public void onDone() {
            snd.finished();
            // The 400 ms lets the finished sound play out before the next turn or the state
            // change.
            ui.postDelayed(new Runnable() { @Override public void run() { finishSpeaking(t); }}, 400);
        }});
    }

    private void finishSpeaking(Store.Turn t) {
        // Queued turns are all read before any continuation or return-to-listening logic runs.
        if (!speakQueue.isEmpty()) { speakNext(); return; }
        // serwer potwierdził brak kontynuacji w trakcie czytania — domykam teraz
        if (pendingCloseContinuation) {
            pendingCloseContinuation = false;
            zdarzenie("ciag_dalszy", "serwer potwierdza brak kontynuacji — domykam ture po dokonczeniu odtwarzania");
            snd.error();
            backToListening();
            return;
        }
        afterReply(t);
    }

    /** Ostatnia część odpowiedzi kończy turę; po części niekońcowej wracamy do pracy
     *  (bez sygnału wysłania) i czekamy na ciąg dalszy. */
    private void afterReply(Store.Turn t) {
        if (t.finalPart) { backToListening(); return; }

        // IDLE means the user stopped. A non-final part must not wake the service back into
        // WORKING.
        if (state == State.IDLE) return;

        if (state != State.WORKING) {
            // Returns to WORKING without the send sound, because nothing new was sent.
            quietWorking = true;
            setState(State.WORKING);
        }
        waitingContinuation = true;
        setStatus("czekam na ciąg dalszy odpowiedzi");
    }

    //============================================================================== przerwanie (rozmowa telefoniczna)

    private void wstrzymajNaRozmowe() {
        // zapamiętuję, co robiłem, żeby potem wznowić dokładnie to
        if (state == State.SPEAKING || state == State.SPEAK_PAUSED) { wrocDo = State.SPEAKING; speaker.pause(); }
        else if (state == State.LISTENING || state == State.PAUSED) wrocDo = State.LISTENING;
        else wrocDo = null;     // IDLE / WORKING — nic do wznowienia
        stopListening(); snd.noiseStop(); audio.media();
        setStatus("przerwane — rozmowa telefoniczna");
        Log.i(Audio.TAG, "przerwanie: wstrzymano, wrocic do " + wrocDo);
    }

    private void gotowyDoPowrotu() {
        // rozmowa skończona; bez niczego do wznowienia od razu zwalniam
        if (wrocDo == null) { przerwanie.zwolnione(); return; }
        // wznowienie dopiero przyciskiem — tu tylko sygnał
        snd.waiting();
        setStatus(wrocDo == State.SPEAKING ? "przycisk wznawia czytanie" : "przycisk wznawia nasłuch");
    }

    void stopSpeaking() { speaker.stop(); if (state == State.SPEAKING || state == State.SPEAK_PAUSED) backToListening(); }

    /** Puszcza krótki komunikat głosowy (nie odpowiedź agenta), potem wraca do nasłuchu. */
    void announce(final String text) {
        if (!cfg.speak() || !speaker.ready()) return;
        setState(State.SPEAKING);
        speaker.say(text, new Speaker.Done() { @Override public void onDone() {
            // Returns only if nothing changed the state while the message was read; a reply that
            // came meanwhile is read first.
            if (state != State.SPEAKING) return;
            if (!speakQueue.isEmpty()) ui.post(new Runnable() { @Override public void run() { speakNext(); }});
            else backToListening();
        }});
    }

    /**
     * Po czytaniu / przerwaniu — wróć do trybu odsłuchu.
     * Tekstowy = bezruch, głosowy = znów mikrofon; bufor nietknięty.
     */
    private void backToListening() {
        waitingContinuation = false;
        // If the user stopped, the service stays stopped. The buffer is left as it is in both
        // modes.
        if (state == State.IDLE) return;
        setState(cfg.textMode() ? State.IDLE : State.LISTENING);
    }

    /** Serwer potwierdził brak ciągu dalszego: domykam turę od razu, a jeśli coś jeszcze
     *  jest czytane — po zakończeniu czytania. */
    private void domknijCzekajacaTure() {
        ui.post(new Runnable() { @Override public void run() {
            // flaga mogła zniknąć między post a uruchomieniem
            if (!waitingContinuation) return;
            if (state != State.SPEAKING && speakQueue.isEmpty()) {
                zdarzenie("ciag_dalszy", "serwer potwierdza brak kontynuacji — domykam ture lokalnie");
                snd.error();
                backToListening();
                return;
            }
            // Something is still being read or queued, so closing waits for finishSpeaking.
            pendingCloseContinuation = true;
        }});
    }

    /** Krok ogłoszeń baterii: poniżej 5 % co 1 %, od 5 do 15 % co 5 %, wyżej co 10 %. */
    private static int battStep(int pct) {
        // For example, 47 % gives grid 40, 13 % gives 10, and 3 % gives 3.
        if (pct < 5) return 1;
        if (pct < 15) return 5;
        return 10;
    }

    /** Poziom zaokrąglony w dół do kroku. */
    private static int battGrid(int pct) { int s = battStep(pct); return (pct / s) * s; }

    /** Ogłasza poziom baterii przy zmianie progu — tylko w WORKING/PAUSED i gdy nic nie czeka na czytanie. */
    private void batteryMaybeAnnounce() {
        if (!battInitialized) return;
        if (state != State.WORKING && state != State.PAUSED) return;
        // The threshold is not recorded here, so the announcement still happens on a later call
        // once the queue is empty.
        if (!speakQueue.isEmpty()) return;                         // przyjdzie po odpowiedzi
        int grid = battGrid(battLevel);
        // Announces on any threshold change, up or down. Several steps crossed at once give one
        // announcement of the current value.
        if (grid == battAnnouncedGrid) return;
        battAnnouncedGrid = grid;
        // The threshold counts as announced even when speech is off or not ready, so it is not
        // repeated later.
        if (!cfg.speak() || !speaker.ready()) return;
        // The state to return to after the announcement, either WORKING or PAUSED.
        battReturnTo = state;
        setState(State.SPEAKING);
        speaker.say("Bateria " + grid + " procent.", new Speaker.Done() {
            @Override public void onDone() { ui.postDelayed(new Runnable() { @Override public void run() {
                // powrót do stanu sprzed ogłoszenia, o ile nic go nie zmieniło
                if (state == State.SPEAKING && battReturnTo != null) {
                    State cel = battReturnTo; battReturnTo = null;
                    if (!speakQueue.isEmpty()) { speakNext(); return; }   // odpowiedź przyszła w trakcie ogłoszenia
                    if (cel == State.WORKING) quietWorking = true;   // powrót do pracy bez sygnału wysłania
                    setState(cel);
                }
            }}, 400);
        }});
    }

    //============================================================================== przypomnienie o pauzie

    private void startPausedReminder() {
        pausedTask = new Runnable() { @Override public void run() {
            if (state != State.PAUSED) return;
            snd.stillPaused();
            // Repeats every STILL_PAUSED_MS only while still PAUSED. Any state change also removes
            // the task.
            ui.postDelayed(pausedTask, STILL_PAUSED_MS);
        }};
        ui.postDelayed(pausedTask, STILL_PAUSED_MS);
    }

    private void stopPausedReminder() {
        if (pausedTask != null) { ui.removeCallbacks(pausedTask); pausedTask = null; }
    }

    //------------------------------------------------------------------------------ łączność

    /** Ping serwera co PING_MS; jedna próba naraz. */
    private void startPing() {
        pingTask = new Runnable() { @Override public void run() {
            // Rescheduled every PING_MS even when a previous ping is still running. The flag only
            // stops pings from stacking up.
            if (pinging.compareAndSet(false, true)) pings.execute(new Runnable() { @Override public void run() {
                try { pingOnce(); } finally { pinging.set(false); }
            }});
            ui.postDelayed(pingTask, PING_MS);
        }};
        ui.postDelayed(pingTask, PING_MS);
    }

    private void pingOnce() {
        Proto.Res r = proto.ping();
        if (r.ok()) {
            if (!online) {
                online = true; pingFails = 0;
                zdarzenie("lacznosc", "wrocila");
                snd.ready();
                netLevel = 0;
                setStatus("łączność wróciła");
                // Turns queued while offline are sent once the ping succeeds again.
                net.execute(new Runnable() { @Override public void run() { drainAll(); }}); // zaległa kolejka, na wątku wysyłki
            }
            pingFails = 0;
            return;
        }

        pingFails++;
        // One failed ping is tolerated. PING_FAILS failures in a row mark the server offline.
        if (pingFails < PING_FAILS) return;

        // Runs on the ping thread and can take up to two network checks, each with 3 s connect and
        // read timeouts.
        if (online) { online = false; diagnoseFailure(); }    // diagnoza tylko przy przejściu w offline

        long now = System.currentTimeMillis();
        // The offline sound plays only when something is active or queued, and at most once per
        // OFFLINE_ALARM_MS (20 s).
        boolean jestCoWysylac = (state != State.IDLE) || store.pendingCount() > 0;
        if (jestCoWysylac && now - lastOfflineAlarm > OFFLINE_ALARM_MS) {
            lastOfflineAlarm = now;
            snd.offline();
        }
        changed();
    }

    /** Czy cokolwiek odpowie na surowy adres (dowolny kod HTTP = żyje; połączenie padło = nie). */
    private boolean rawReachable(String urlStr) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(NET_CHECK_TIMEOUT_MS);
            c.setReadTimeout(NET_CHECK_TIMEOUT_MS);
            c.setRequestMethod("HEAD");
            // Any HTTP status, including an error code, means the address answered. Only a failed
            // connection counts as unreachable.
            return c.getResponseCode() > 0;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Diagnoza narastająco: internet → host (Pi) → serwer. */
    private void diagnoseFailure() {
        if (!rawReachable(INTERNET_CHECK_URL)) { netLevel = 1; return; }
        if (!rawReachable(cfg.host() + "/ping.html")) { netLevel = 2; return; }
        netLevel = 3;
    }

    int netLevel() { return netLevel; }

    /** Stan sieci + agenta do paska górnego. */
    String topStatus(String stateWordIfOk) {
        // Levels 1 to 3 replace the agent state in the title. Level 0 shows both server and agent.
        switch (netLevel) {
            case 1:  return "Internet: brak";
            case 2:  return "Pi4: niedostępny";
            case 3:  return "Serwer: niedostępny";
            default: return "Serwer: dostępny  ·  Agent: " + (agentAlive ? stateWordIfOk : "zatrzymany");
        }
    }

    //------------------------------------------------------------------------------ zużycie / kontekst

    /** Odpytywanie limitów co USAGE_MS. */
    private void startUsage() {
        final Runnable usageTask = new Runnable() { @Override public void run() {
            refreshUsage();
            ui.postDelayed(this, USAGE_MS);
        }};
        // Runs once right away, then every USAGE_MS.
        ui.post(usageTask);
    }

    /** Pobiera raz e-mail konta; błąd albo pusty e-mail nie zmienia dotychczasowego. */
    private void refreshAccountOnce() {
        pings.execute(new Runnable() { @Override public void run() {
            Proto.Res r = proto.getAccount();
            if (!r.ok() || r.body == null) return;
            String email = r.body.optString("email", "");
            // A blank or unchanged e-mail does not trigger a UI update.
            if (!email.isEmpty() && !email.equals(accountEmail)) { accountEmail = email; changed(); }
       }});
    }

    private final AtomicBoolean usageFetching = new AtomicBoolean(false);

    private void refreshUsage() {
        // A refresh asked for while one is running is skipped, not queued.
        if (!usageFetching.compareAndSet(false, true)) return;            // jedno pobranie naraz
        pings.execute(new Runnable() { @Override public void run() {
            try { usageOnce(); }
            finally { usageFetching.set(false); }
       }});
    }

    /** Jedno pobranie zużycia: limity (gdy ok) i kontekst składane w usageLine. */
    private void usageOnce() {
        Proto.Res r = proto.usage();
        if (!r.ok() || r.body == null) return;
        String limits = null;
        if (r.body.optBoolean("ok", false)) {
            double five  = r.body.optDouble("five_hour_percent", -1);
            double seven = r.body.optDouble("seven_day_percent", -1);
            String fiveReset  = localTime(r.body.optString("five_hour_resets_at", null));
            String sevenReset = localDate(r.body.optString("seven_day_resets_at", null));
            // Without a five-hour value, the whole limits part is left out.
            limits = five < 0 ? null
                    : String.format(Locale.US, "limit 5h: %.0f%% (%s) · 7d: %.0f%% (%s)",
                                    five, fiveReset, seven, sevenReset);
        }
        int contextPct  = r.body.optInt("context_percent", -1);
        String context  = contextPct < 0 ? null : String.format(Locale.US, "kon. %d%%", contextPct);
        // The limits part and the context part are joined with " · ". Either one alone is shown by
        // itself. If neither is present, the last line stays.
        String line = limits == null ? context : (context == null ? limits : limits + " · " + context);
        if (line == null) return;
        if (!line.equals(usageLine)) { usageLine = line; changed(); }    // notification() bierze usageLine
   }

    private static String localTime(String isoUtc) { return localFormat(isoUtc, "HH:mm"); }
    private static String localDate(String isoUtc) { return localFormat(isoUtc, "dd.MM"); }

    private static String localFormat(String isoUtc, String pattern) {
        // Only the first 19 characters are used, as whole seconds in UTC. Anything shorter shows
        // "?".
        if (isoUtc == null || isoUtc.length() < 19) return "?";
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            in.setTimeZone(TimeZone.getTimeZone("UTC"));                 // reszta po sekundach pomijana
            Date d = in.parse(isoUtc.substring(0, 19));
            SimpleDateFormat out = new SimpleDateFormat(pattern, Locale.US);
            // Converted to the device's time zone for display.
            out.setTimeZone(TimeZone.getDefault());
            return out.format(d);
        } catch (Exception e) {
            return "?";
        }
    }

    //============================================================================== MediaSession (przycisk zestawu)

    private void setupMediaButton() {
        try {
            media = new MediaSession(this, "agent_voice");
            media.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            media.setCallback(new MediaSession.Callback() {
                @Override public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                    KeyEvent k = mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    zdarzenie("media-btn", "onMediaButtonEvent keyCode=" + (k != null ? k.getKeyCode() : "null")
                            + " action=" + (k != null ? k.getAction() : "null") + " state=" + state);
                    // Only key-down counts, so one press and release acts once. Returning true
                    // consumes the event, so the default dispatch to onPlay/onPause does not also
                    // fire.
                    if (k != null && k.getAction() == KeyEvent.ACTION_DOWN) przyciskZestawu();
                    return true;
                }
                @Override public void onPause() { zdarzenie("media-btn", "onPause state=" + state); przyciskZestawu(); }
                @Override public void onPlay() { zdarzenie("media-btn", "onPlay state=" + state); przyciskZestawu(); }
                @Override public void onStop() { zdarzenie("media-btn", "onStop state=" + state); przyciskZestawu(); }
                @Override public void onSkipToNext() { zdarzenie("media-btn", "onSkipToNext state=" + state); }
                @Override public void onSkipToPrevious() { zdarzenie("media-btn", "onSkipToPrevious state=" + state); }
                @Override public void onFastForward() { zdarzenie("media-btn", "onFastForward state=" + state); }
                @Override public void onRewind() { zdarzenie("media-btn", "onRewind state=" + state); }
                @Override public void onSeekTo(long pos) { zdarzenie("media-btn", "onSeekTo state=" + state); }
                @Override public void onCustomAction(String action, Bundle extras) { zdarzenie("media-btn", "onCustomAction " + action + " state=" + state); }
            });
            // sesja udaje odtwarzanie, żeby przyciski zestawu trafiały do niej
            media.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_STOP)
                    .setState(PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
                    .build());
            media.setActive(true);
        } catch (Exception e) {
            // Without a session, the headset button does nothing, but the rest of the service
            // works.
            media = null;   // bez sesji przycisk zestawu nie działa, reszta tak
        }
    }

    /** Przycisk zestawu: wznowienie po rozmowie, inaczej start/stop nasłuchu albo pauza czytania. */
    private void przyciskZestawu() {
        zdarzenie("przycisk-zestawu", "wywolane, state=" + state + " sco=" + audio.scoActive());
        if (wznowPoPrzerwaniu()) return;
        if (state == State.LISTENING || state == State.PAUSED) stopAll();
        else if (state == State.IDLE) startListening();
        else if (state == State.SPEAKING || state == State.SPEAK_PAUSED) toggleSpeech();
    }

    /** Wznawia robotę wstrzymaną przez rozmowę telefoniczną. true = przycisk obsłużony
     *  (także gdy rozmowa jeszcze trwa — wtedy tylko sygnał błędu). */
    boolean wznowPoPrzerwaniu() {
        if (przerwanie == null || !przerwanie.wstrzymane() || wrocDo == null) return false;
        // The button is consumed while the call lasts, so it does not also start or stop
        // listening.
        if (przerwanie.rozmowaTrwa()) { snd.error(); return true; }   // rozmowa trwa — nie wznawiam
        State cel = wrocDo; wrocDo = null;
        przerwanie.zwolnione();
        // setState switches audio back to media before speech resumes. toggleSpeech pauses before
        // the state change for the same ordering.
        if (cel == State.SPEAKING) { setState(State.SPEAKING); speaker.resume(); }
        else if (state == State.LISTENING) ensureMic();   // stan został LISTENING, stanął tylko mikrofon
        else setState(State.LISTENING);
        return true;
    }

    //============================================================================== czytanie — pauza

    /** Pauza/wznowienie czytania. */
    void toggleSpeech() {
        if (state == State.SPEAKING) { speaker.pause(); setState(State.SPEAK_PAUSED); }
        else if (state == State.SPEAK_PAUSED) { setState(State.SPEAKING); speaker.resume(); }
    }

    private void note() {
        if (quitting) return;       // „Zakończ pracę” → powiadomienia już nie odtwarzamy
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIF_ID, notification());
    }

    /**
     * Words used in the notification title when the network is fine.
     */
    String stateWord() {
        switch (state) {
            case LISTENING:    return "słucham";
            case PAUSED:       return "zapis wstrzymany";
            case WORKING:      return "pracuje";
            case SPEAKING:     return "czytam odpowiedź";
            case SPEAK_PAUSED: return "czytanie wstrzymane";
            default:           return "gotowy";
        }
    }

    private PendingIntent serviceIntent(String action, int code) {
        Intent i = new Intent(this, VoiceService.class).setAction(action);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getService(this, code, i, flags);
    }

    private Notification notification() {
        if (Build.VERSION.SDK_INT >= 26) {
            // kanał bez dźwięku i wibracji
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only once. Later calls keep its existing settings.
            if (nm != null && nm.getNotificationChannel(CH_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CH_ID, "Agent Voice",
                        NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Rozmowa głosowa w tle");
                ch.setSound(null, null);
                ch.enableVibration(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                nm.createNotificationChannel(ch);
            }
        }
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                                            : PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CH_ID) : new Notification.Builder(this);
        // tytuł = stan serwera i agenta; treść = zużycie, a gdy go brak — status
        b.setContentTitle("Agent Voice — " + topStatus(stateWord()))
          .setContentText(usageLine.isEmpty() ? status : usageLine)
          .setStyle(new Notification.BigTextStyle().bigText(usageLine.isEmpty() ? status : usageLine))
          .setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentIntent(open).setOngoing(true)
          .setOnlyAlertOnce(true);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.addAction(android.R.drawable.ic_media_pause,
                state == State.PAUSED ? "Wznów zapis" : "Pauza zapisu", serviceIntent(ACTION_PAUSE, 1));
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Zakończ pracę", serviceIntent(ACTION_QUIT, 2));
        return b.build();
    }

    /** Częściowy wake lock trzymany poza IDLE. */
    void holdWake(boolean on) {
        if (on) {
            if (wake == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                if (pm != null) {
                    wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "agent_voice:rozmowa");
                    // Not reference counted, so one release frees the lock however many times it
                    // was acquired.
                    wake.setReferenceCounted(false);
                }
            }
            if (wake != null && !wake.isHeld()) wake.acquire();
        } else releaseWake();
    }

    private void releaseWake() {
        if (wake != null && wake.isHeld()) wake.release();
        // Cleared so the next holdWake(true) creates a new lock.
        wake = null;
    }

    class LocalBinder extends Binder {
        VoiceService service() { return VoiceService.this; }
    }
}
