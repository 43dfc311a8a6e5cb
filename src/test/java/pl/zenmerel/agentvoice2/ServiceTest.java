/*
 * Tests of VoiceService, started before each test and driven through its public methods,
 * recognizer callbacks, broadcasts, telephony and audio-focus shadows, and its media session. They
 * check its state, status text, spoken texts, played signals, stored turns, event log and
 * notification. Recognizer input arrives as JSON objects with a text or partial field. Most checks
 * poll with czekaj because the service reacts on its own threads and timers. Signals are
 * identified by their length in samples in Start.Glosnik.sygnaly, which the constants below name.
 */
package pl.zenmerel.agentvoice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.BatteryManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import pl.zenmerel.agentvoice2.VoiceService.State;

/** Zadania usługi od ich startu: rozpoznawanie, odpowiedzi routera, telefon, przycisk zestawu, powiadomienie. */
public class ServiceTest extends Rig {
    // długości sygnałów w próbkach
    private static final int BLAD = 6720, PRZYCHODZI = 1440, NADAL_PAUZA = 720, WYSLANIE_LUB_OFFLINE = 7520;

    /**
     * Every test begins with the service already started.
     */
    @Before public void start() {
        usluga();
    }

    /**
     * startListening does not reach LISTENING at once, so this waits for it.
     */
    private void sluchaj() throws Exception {
        svc.startListening();
        czekaj("nasłuch", () -> svc.state() == State.LISTENING);
    }

    /**
     * The text is inserted into the JSON unescaped, so it must not contain quotes or backslashes.
     */
    private static String wynik(String tekst) { return "{\"text\": \"" + tekst + "\"}"; }

    /**
     * The service's synthesizer is taken as the last TextToSpeech created.
     */
    private static TextToSpeech tts() { return ShadowTextToSpeech.getLastTextToSpeechInstance(); }

    private static List<String> powiedziane() { return shadowOf(tts()).getSpokenTextList(); }

    /** Syntezator „mówi” dalej, dopóki test nie odda mu zdarzeń. */
    private static void syntezatorMowiDalej() {
        // This replaces the service's own listener. A test that needs an utterance to finish keeps
        // that listener first, as mowca does below.
        tts().setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { }
            @Override public void onError(String id) { }
        });
    }

    /** Przycisk zestawu tak, jak podaje go system sesji mediów. */
    private void przycisk() {
        // Reads the private field media and the callback wrapped inside the session by reflection,
        // so the key event goes through the same callback the system would call. Renaming either
        // field breaks this helper.
        MediaSession s = ReflectionHelpers.getField(svc, "media");
        MediaSession.Callback cb = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "mCallback"), "mCallback");
        // Only ACTION_DOWN of the headset hook key is sent, with no ACTION_UP.
        cb.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        idz(10);
    }

    private String zdarzenia() {
        StringBuilder s = new StringBuilder();
        // Up to 2000 log events from id 0, one "tag: msg" line each, for substring checks.
        for (Store.Event e : svc.store().logSince(0, 2000)) s.append(e.tag).append(": ").append(e.msg).append('\n');
        return s.toString();
    }

    @Test public void frazaWysylaBuforJakoTureGlosowa() throws Exception {
        sluchaj();
        // A partial result is only shown. Final results build up the buffer, and the one ending in
        // "odbioru" sends the buffer without the phrase, as a voice turn.
        svc.onPartialResult("{\"partial\": \"sprawdź\"}");
        assertEquals("sprawdź", svc.partial());
        svc.onResult(wynik("sprawdź testy"));
        assertEquals("sprawdź testy", svc.partial());
        svc.onResult(wynik("w module odbioru"));
        czekaj("tura u routera", () -> router.turns.size() == 1);
        assertEquals("sprawdź testy w module", router.turns.get(0));
        czekaj("odpowiedź zapisana", () -> svc.store().at(1, 1) != null);
        assertEquals("voice", svc.store().at(1, 1).channel);
        czekaj("znów nasłuch", () -> svc.state() == State.LISTENING);
        // A two-word form of the phrase inside a single result also sends, and only the text
        // before it goes out.
        svc.onResult(wynik("napraw błąd od bioru"));
        czekaj("druga tura", () -> router.turns.size() == 2);
        assertEquals("napraw błąd", router.turns.get(1));
    }

    @Test public void pustaTuraIMowaWPauzieNieWychodza() throws Exception {
        sluchaj();
        // The phrase alone sends nothing, sets a status saying so and plays the error signal.
        svc.onResult(wynik("odbiór"));
        assertEquals("pusta tura — nie wysłano", svc.status());
        czekaj("sygnał błędu", () -> Start.Glosnik.sygnaly.contains(BLAD));
        // While recording is paused, both final and partial results are dropped, so the buffer
        // stays empty.
        svc.togglePause();
        svc.onResult(wynik("tajne hasło"));
        svc.onPartialResult("{\"partial\": \"tajne\"}");
        assertTrue(svc.bufferEmpty());
        svc.togglePause();
        svc.onResult(wynik("coś ważnego"));
        assertFalse(svc.bufferEmpty());
        // After clearing the buffer, the phrase alone again sends nothing, and no turn reaches the
        // router even after 5 s.
        svc.clearBuffer();
        svc.onResult(wynik("odbiór"));
        assertEquals("pusta tura — nie wysłano", svc.status());
        idz(5000);
        assertTrue(router.turns.isEmpty());
    }

    @Test public void odpowiedzZapisanaPotwierdzonaIPrzeczytanaPowtorkaNie() throws Exception {
        sluchaj();
        // The reply is read once, with the intent first. The repeated delivery after a lost ack is
        // logged as powtorka seq=1 and is not read a second time.
        svc.submit("Zrób przegląd.", "text");
        czekaj("przeczytana", () -> powiedziane().size() == 1);
        assertEquals("Polecenie: Zrób przegląd. Zrobione: Zrób przegląd. (2 słów)", powiedziane().get(0));
        assertEquals("Zrobione: Zrób przegląd. (2 słów)", svc.store().at(1, 1).answer);
        czekaj("znów nasłuch", () -> svc.state() == State.LISTENING);
        router.loseLastAck();
        czekaj("powtórka", () -> zdarzenia().contains("powtorka seq=1"));
        idz(10000);
        assertEquals(1, powiedziane().size());
    }

    @Test public void odpowiedzWCzesciachCzekaNaCiagDalszyIZamykaSieOstatnia() throws Exception {
        // The two sentences come back as two parts. Between them the service stays WORKING with a
        // status saying it awaits the continuation. After the final part it goes IDLE, with both
        // parts merged in the stored answer.
        cfg.setAudioSource(Cfg.AudioSource.TEXT);
        svc.submit("Jeden krok. Drugi krok.", "text");
        czekaj("pierwsza część", () -> powiedziane().size() == 1);
        czekaj("czeka na ciąg dalszy", () -> svc.state() == State.WORKING
                && "czekam na ciąg dalszy odpowiedzi".equals(svc.status()));
        czekaj("druga część", () -> powiedziane().size() == 2);
        assertTrue(powiedziane().get(1).startsWith("Polecenie: Drugi krok."));
        czekaj("bezruch", () -> svc.state() == State.IDLE);
        assertEquals("Zrobione: Jeden krok. (2 słów)\n\nPolecenie: Drugi krok.\n\nZrobione: Drugi krok. (2 słów)",
                svc.store().at(1, 1).answer);
    }

    @Test public void bezCzytaniaTylkoSygnal() throws Exception {
        // With reading turned off, the reply plays its signal and nothing is spoken.
        cfg.setSpeak(false);
        sluchaj();
        svc.submit("Zrób przegląd.", "text");
        czekaj("odpowiedź", () -> svc.store().at(1, 1) != null && svc.state() == State.LISTENING);
        czekaj("sygnał", () -> Start.Glosnik.sygnaly.contains(PRZYCHODZI));
        assertTrue(powiedziane().isEmpty());
    }

    @Test public void pauzaWznowienieIKoniecCzytania() throws Exception {
        sluchaj();
        syntezatorMowiDalej();
        svc.announce("Pierwsze zdanie. Drugie zdanie.");
        assertEquals(State.SPEAKING, svc.state());
        svc.toggleSpeech();
        assertEquals(State.SPEAK_PAUSED, svc.state());
        assertTrue(shadowOf(tts()).isStopped());
        svc.toggleSpeech();
        assertEquals(State.SPEAKING, svc.state());
        // Resuming makes a second speak call, and stopSpeaking returns the service to listening.
        assertEquals(2, powiedziane().size());
        svc.stopSpeaking();
        assertEquals(State.LISTENING, svc.state());
    }

    @Test public void pauzaZapisuPrzypominaOSobie() throws Exception {
        sluchaj();
        // While paused, the service plays a reminder signal and stays PAUSED.
        svc.togglePause();
        assertEquals(State.PAUSED, svc.state());
        czekaj("przypomnienie", () -> Start.Glosnik.sygnaly.contains(NADAL_PAUZA));
        assertEquals(State.PAUSED, svc.state());
    }

    @Test public void bezRouteraOfflineKolejkaIPowrotLacznosci() throws Exception {
        // With the router stopped, the service goes offline and its top status reports no
        // Internet. A submitted turn waits in the queue. Once the router is back the turn is sent,
        // the log notes the link returning, and the status says the server is available.
        idz(1000);
        router.stop();
        czekaj("offline z diagnozą", () -> !svc.online() && svc.topStatus("gotowy").equals("Internet: brak"));
        svc.submit("Zapisz raport.", "text");
        // sygnał wysłania i sygnał braku łączności mają tę samą długość
        czekaj("sygnał braku łączności", () -> Collections.frequency(Start.Glosnik.sygnaly, WYSLANIE_LUB_OFFLINE) >= 2);
        assertEquals(1, svc.store().pendingCount());
        router.start();
        czekaj("tura dosłana", () -> router.turns.contains("Zapisz raport."));
        assertTrue(zdarzenia().contains("lacznosc: wrocila"));
        assertTrue(svc.topStatus("gotowy").startsWith("Serwer: dostępny"));
    }

    /**
     * Usage appears in the notification text and grows after a longer turn. The account email is
     * fetched without any user action.
     */
    @Test public void zuzycieWPowiadomieniuIKontoUGory() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        czekaj("konto", () -> "ja@example.com".equals(svc.accountEmail()));
        czekaj("zużycie", () -> tekstPowiadomienia(nm).startsWith("limit 5h: 0% ("));
        svc.submit("Zrób przegląd całego repozytorium.", "text");
        czekaj("zużycie rośnie", () -> tekstPowiadomienia(nm).startsWith("limit 5h: 2% ("));
        assertTrue(tekstPowiadomienia(nm).endsWith(" · kon. 3%"));
    }

    /**
     * Notification 1 is the service's. An absent notification reads as empty text so that the wait
     * can try again.
     */
    private static String tekstPowiadomienia(NotificationManager nm) {
        Notification n = shadowOf(nm).getNotification(1);
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test public void routerProsiODziennikIGoDostaje() throws Exception {
        // On request the first log batch starts at event id 1. A later request delivers only the
        // events after the last id already received, with no gap.
        router.askForLog();
        czekaj("dziennik u routera", () -> !router.clientLog.isEmpty());
        assertEquals(1, router.clientLog.get(0).getLong("id"));
        assertEquals("przerwanie-raw", router.clientLog.get(0).getString("tag"));
        int bylo = router.clientLog.size();
        long ostatnie = router.clientLog.get(bylo - 1).getLong("id");
        svc.startListening();
        idz(3000);
        router.askForLog();
        czekaj("dalszy ciąg dziennika", () -> router.clientLog.size() > bylo);
        assertEquals(ostatnie + 1, router.clientLog.get(bylo).getLong("id"));
    }

    /**
     * A level of 50 announces nothing. Dropping to 38 announces "Bateria 30 procent." even while
     * paused, and the service then returns to PAUSED.
     */
    @Test public void progBateriiOgloszonyWPracyLubPauzie() throws Exception {
        sluchaj();
        svc.togglePause();
        app.sendBroadcast(bateria(50));
        idz(1000);
        assertNull(shadowOf(tts()).getLastSpokenText());
        app.sendBroadcast(bateria(38));
        czekaj("ogłoszenie", () -> "Bateria 30 procent.".equals(shadowOf(tts()).getLastSpokenText()));
        czekaj("powrót do pauzy", () -> svc.state() == State.PAUSED);
    }

    @Test public void odpowiedzWTrakcieKomunikatuLubOgloszeniaBateriiCzytanaPoNim() throws Exception {
        cfg.setAudioSource(Cfg.AudioSource.TEXT);
        // The service's listener is saved before it is replaced, so the test decides when each
        // utterance ends by calling its onDone.
        UtteranceProgressListener mowca = shadowOf(tts()).getUtteranceProgressListener();
        syntezatorMowiDalej();
        svc.submit("Jeden krok.", "text");
        svc.announce("Komunikat.");
        // The reply arrives while the announcement is still being spoken, and it is read only
        // after the announcement's onDone.
        czekaj("pierwsza odpowiedź czeka", () -> !svc.sending());
        mowca.onDone("s0");
        idz(500);
        assertTrue(shadowOf(tts()).getLastSpokenText().startsWith("Polecenie: Jeden krok."));
        mowca.onDone("s0");
        czekaj("bezruch", () -> svc.state() == State.IDLE);
        // Likewise, a reply that arrives during a battery announcement waits for it to finish.
        app.sendBroadcast(bateria(50));
        svc.submit("Drugi krok.", "text");
        app.sendBroadcast(bateria(38));
        idz(10);
        assertEquals("Bateria 30 procent.", shadowOf(tts()).getLastSpokenText());
        czekaj("druga odpowiedź czeka", () -> !svc.sending());
        mowca.onDone("s0");
        idz(500);
        assertTrue(shadowOf(tts()).getLastSpokenText().startsWith("Polecenie: Drugi krok."));
    }

    private static Intent bateria(int procent) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, procent).putExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    @Test public void rozmowaWstrzymujeNasluchAPrzyciskPoNiejGoWznawia() throws Exception {
        sluchaj();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // A ringing call interrupts listening. Pressing the button during the call plays the error
        // signal and leaves the state LISTENING.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idz(10);
        assertEquals("przerwane — rozmowa telefoniczna", svc.status());
        przycisk();
        assertEquals(State.LISTENING, svc.state());
        czekaj("sygnał błędu", () -> Start.Glosnik.sygnaly.contains(BLAD));
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idz(10);
        assertEquals("przycisk wznawia nasłuch", svc.status());
        przycisk();
        // mikrofon rusza od nowa: bez modelu ensureMic melduje, że model nie gotowy
        assertEquals("model jeszcze się rozpakowuje", svc.status());
        przycisk();
        assertEquals(State.IDLE, svc.state());
    }

    /**
     * Losing audio focus stops speech. Regaining focus does not resume on its own but asks for the
     * button, which speaks again and returns to SPEAKING.
     */
    @Test public void utrataFokusuWstrzymujeCzytanieAPrzyciskJeWznawia() throws Exception {
        syntezatorMowiDalej();
        svc.announce("Komunikat do przeczytania.");
        AudioManager.OnAudioFocusChangeListener fokus =
                shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        fokus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idz(10);
        assertTrue(shadowOf(tts()).isStopped());
        fokus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idz(10);
        assertEquals("przycisk wznawia czytanie", svc.status());
        przycisk();
        assertEquals(2, powiedziane().size());
        assertEquals(State.SPEAKING, svc.state());
    }

    /**
     * From IDLE the button starts listening, while listening it stops, and while speaking it
     * pauses reading.
     */
    @Test public void przyciskZestawuStartujeZatrzymujeIPauzujeCzytanie() throws Exception {
        przycisk();
        czekaj("nasłuch", () -> svc.state() == State.LISTENING);
        przycisk();
        assertEquals(State.IDLE, svc.state());
        svc.announce("Komunikat.");
        przycisk();
        assertEquals(State.SPEAK_PAUSED, svc.state());
    }

    /**
     * Notification action 0 toggles the recording pause and its title follows the state. The
     * content intent opens MainActivity, and action 1 stops the service, removes the notification
     * and leaves the foreground.
     */
    @Test public void powiadomieniePauzujeOtwieraIKonczy() throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        sluchaj();
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("Pauza zapisu", n.actions[0].title);
        // The action's saved intent is delivered as a start command, the way a tap would reach the
        // service.
        sc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 1);
        assertEquals(State.PAUSED, svc.state());
        idz(10);
        assertEquals("Wznów zapis", shadowOf(nm).getNotification(1).actions[0].title);
        // The same saved intent from the first notification resumes listening, so the action
        // carries one toggle intent in both states.
        sc.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertEquals(State.LISTENING, svc.state());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        sc.withIntent(shadowOf(n.actions[1].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertTrue(shadowOf(svc).isStoppedBySelf());
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }
}
