/*
 * Unit tests for the rules the app's features rest on: phrase normalisation and splitting in Txt,
 * settings read and validated by Cfg, turn merging and the send queue in Store, sentence chunking
 * in Speaker, reply defaults in Proto, control messages queued while the router is down, earcon
 * noise threads, and the balance of Bluetooth SCO requests in Audio. Each test builds its own
 * objects from the inherited app, cfg and router fields. Only the control test also starts the
 * service and stops and restarts the router.
 */
package pl.zenmerel.agentvoice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/** Reguły, na których stoją zadania: frazy, ustawienia, zapis, podział mowy, odpowiedź, kolejka sterowania. */
public class RulesTest extends Rig {

    /**
     * Sets the given phrases as the only send phrases of a fresh Cmds, parses the text, and
     * flattens each Part into "[text|cmd]". One string comparison then checks both where the text
     * was split and which command each part got; a part with no command prints null.
     */
    private static String czesci(String tekst, String... frazy) {
        Txt.Cmds c = new Txt.Cmds();
        c.send = Arrays.asList(frazy);
        StringBuilder s = new StringBuilder();
        for (Txt.Part p : Txt.parse(tekst, c)) s.append('[').append(p.text).append('|').append(p.cmd).append(']');
        return s.toString();
    }

    @Test public void frazyNormalizacjaOdmianaIDwaSlowa() {
        // Per this expectation, normalisation lowercases, removes Polish diacritics including ł,
        // drops commas, dashes and exclamation marks, and collapses and trims whitespace.
        assertEquals("zolta lodz odbior", Txt.normalize("  Żółta, ŁÓDŹ — odbiór! "));
        // The inflected "Odbioru." still matches the phrase "odbior" and is cut off with SEND, but
        // "odbiorami" on the next line does not, so matching is not a plain prefix test.
        assertEquals("[zrób to|SEND]", czesci("zrób to Odbioru.", "odbior"));
        assertEquals("[zrób to odbiorami|null]", czesci("zrób to odbiorami", "odbior"));
        // With both "od" and "od bior" configured, "od bioru" is matched as the two-word phrase:
        // if "od" alone had matched, "bioru proszę" would be the trailing part. Words after the
        // phrase become a following part with no command.
        assertEquals("[zrób to|SEND][proszę|null]", czesci("zrób to od bioru proszę", "od", "od bior"));
        // Text that is only the phrase still yields one part, empty and carrying SEND.
        assertEquals("[|SEND]", czesci("odbiór", "odbior"));
        assertTrue(Txt.meaningful("to jest"));
        // Text made only of one-letter words is not meaningful, while "to jest" is.
        assertFalse(Txt.meaningful("a b, c."));
    }

    @Test public void zrodloDzwiekuZeStaregoUstawieniaIKlucz() {
        // With only the boolean phone_mic stored, the source reads as PHONE. Once audio_source
        // holds a value, here "RADIO", that value decides, and it reads as HEADSET.
        app.getSharedPreferences("agent_voice", Context.MODE_PRIVATE).edit().putBoolean("phone_mic", true).apply();
        assertEquals(Cfg.AudioSource.PHONE, cfg.audioSource());
        app.getSharedPreferences("agent_voice", Context.MODE_PRIVATE).edit().putString("audio_source", "RADIO").apply();
        assertEquals(Cfg.AudioSource.HEADSET, cfg.audioSource());
        // Triggers are split on commas, trimmed and normalised, and the empty items left by
        // doubled or trailing commas are dropped.
        cfg.setTriggers(" Wyślij,, gotowe ,");
        assertEquals(List.of("wyslij", "gotowe"), cfg.cmds().send);
        // The key in the starting configuration is 32 bytes long. Setting a Base64 value that cfg
        // does not accept, or text that is not Base64 at all, makes cryptoKey() return null.
        assertEquals(32, cfg.cryptoKey().length);
        cfg.setCryptoKeyB64("AAECAwQFBgcICQoLDA0ODw==");
        assertNull(cfg.cryptoKey());
        cfg.setCryptoKeyB64("to nie base64!");
        assertNull(cfg.cryptoKey());
    }

    /**
     * Builds part czesc of conversation 1, turn 1, with msgId "m" plus the part number, so the
     * test can tell which part's id the merged turn keeps.
     */
    private static Store.Turn tura(int czesc, String intent, String answer) {
        Store.Turn t = new Store.Turn();
        t.conv = 1; t.turnNo = 1; t.partNo = czesc; t.intent = intent; t.answer = answer;
        t.raw = "surowe"; t.recognized = "rozpoznane"; t.msgId = "m" + czesc;
        return t;
    }

    @Test public void zapisCzesciPowtorkiIProby() {
        Store s = new Store(app);
        s.putPart(tura(2, "I2", "B2"));                   // część bez zapisanej tury — jak przyszła
        assertEquals("B2", s.at(1, 1).answer);
        s.putPart(tura(1, "I1", "A"));                    // pierwsza część zastępuje całość
        s.putPart(tura(2, "I2", "B2"));
        Store.Turn t = s.at(1, 1);
        assertEquals("I1", t.intent);
        // After part 1 replaces the turn, part 2 is appended as intent and answer after the
        // answer, separated by blank lines. The turn then takes part 2's msgId, and countTurns
        // still sees a single turn.
        assertEquals("A\n\nI2\n\nB2", t.answer);
        assertEquals("m2", t.msgId);
        assertEquals(1, s.countTurns(1));

        // Queuing the same id again neither adds nor replaces an entry: the first text stays and
        // the count stays at 1.
        s.queue("x", "pierwsza", "text");
        s.queue("x", "inna", "voice");
        assertEquals(1, s.pendingCount());
        assertEquals("pierwsza", s.pending().get(0).text);
        // bumpAttempt returns the new attempt count, or 0 for an id that is not queued. markSent
        // then removes the entry from the pending list.
        assertEquals(1, s.bumpAttempt("x"));
        assertEquals(2, s.bumpAttempt("x"));
        assertEquals(0, s.bumpAttempt("brak"));
        s.markSent("x");
        assertEquals(0, s.pendingCount());
    }

    @Test public void zdaniaGrupowaneIDlugieCiete() {
        // Short sentences, even across a newline, are joined into one chunk with single spaces.
        assertEquals(List.of("Raz. Dwa? Trzy!"), Speaker.sentences("Raz. Dwa?\nTrzy!"));
        // The first chunk here is 960 characters long and takes " Krótkie." but not " Ostatnie.",
        // which starts a second chunk.
        String zdanie = "a".repeat(950) + ".";
        assertEquals(List.of(zdanie + " Krótkie.", "Ostatnie."), Speaker.sentences(zdanie + " Krótkie. Ostatnie."));
        // A 7000-character run with no sentence end is cut into 3000-character pieces, and the
        // remaining 1000 characters come last.
        List<String> dlugie = Speaker.sentences("b".repeat(7000));
        assertEquals(Arrays.asList(3000, 3000, 1000),
                Arrays.asList(dlugie.get(0).length(), dlugie.get(1).length(), dlugie.get(2).length()));
    }

    @Test public void odpowiedzBezPolMaDomyslne() throws Exception {
        // A reply with only turn_no falls back to the passed conversation 7, part 1, final true,
        // state "done" and no msgId. An explicit conversation_id overrides the passed number.
        Store.Turn t = Proto.turnFromJson(new JSONObject("{\"turn_no\": 4}"), 7);
        assertEquals(7, t.conv);
        assertEquals(1, t.partNo);
        assertTrue(t.finalPart);
        assertEquals("done", t.state);
        assertNull(t.msgId);
        assertEquals(3, Proto.turnFromJson(new JSONObject("{\"conversation_id\": 3, \"final\": false}"), 7).conv);
    }

    @Test public void sterowanieBezRouteraCzekaWKolejnosci() throws Exception {
        // The router is down before the service starts, so both control messages are queued in
        // submission order.
        router.stop();
        usluga();
        idz(100);
        String stop = svc.submitControl("agent_stop", null);
        String start = svc.submitControl("agent_start", null);
        // The wait ends once the service is offline and the head of the queue has been tried. At
        // that moment the second entry still has 0 attempts, so only the head was being retried.
        czekaj("offline", () -> !svc.online() && svc.store().pendingControl().get(0).attempts > 0);
        List<Store.PendingControl> kolejka = svc.store().pendingControl();
        assertEquals(Arrays.asList(stop, start), Arrays.asList(kolejka.get(0).msgId, kolejka.get(1).msgId));
        assertEquals(0, kolejka.get(1).attempts);
        // After the router comes back the queue drains, and the health reply shows "dziala", so
        // agent_start took effect after agent_stop.
        router.start();
        czekaj("dosłane", () -> svc.store().controlPendingCount() == 0);
        assertEquals("dziala", new Proto(cfg).health().body.optString("agent"));
    }

    /**
     * Collects the live threads named earcon-noise. The test subtracts the threads alive before it
     * starts, so noise threads left by other tests do not count.
     */
    private static Set<Thread> watkiSzumu() {
        Set<Thread> w = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("earcon-noise".equals(t.getName()) && t.isAlive()) w.add(t);
        return w;
    }

    @Test public void szumInnegoRodzajuKonczyStaryWatek() throws Exception {
        Set<Thread> bylo = watkiSzumu();
        Earcons e = new Earcons();
        e.noiseStart("send");
        Thread.sleep(300);
        // Starting noise of another kind while "send" noise plays must leave exactly one new noise
        // thread alive after the sleep, so by then the first thread has ended.
        e.noiseStart("tool");
        Thread.sleep(600);
        Set<Thread> teraz = watkiSzumu();
        teraz.removeAll(bylo);
        e.noiseStop();
        assertEquals(1, teraz.size());
    }

    /** Żądania SCO: start dodaje, stop odejmuje. */
    @Implements(AudioManager.class)
    public static class Sco extends ShadowAudioManager {
        /**
         * Balance of SCO start and stop calls. It is static and shared across tests, so the test
         * resets it before use.
         */
        static int zadania;
        @Implementation protected void startBluetoothSco() { zadania++; }
        @Implementation protected void stopBluetoothSco() { zadania--; }
    }

    /**
     * A mic request on a headset that never connects reports false once and returns its SCO
     * request. A second request cut short by media() also returns its request and never calls the
     * callback.
     */
    @Config(shadows = {Start.Glosnik.class, Sco.class})
    @Test public void zestawBezPolaczeniaLubPrzerwanyOddajeZadanieSco() {
        // Reset because the counter is static and may carry calls from earlier tests.
        Sco.zadania = 0;
        Shadows.shadowOf(app.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        List<Boolean> wynik = new ArrayList<>();
        Audio a = new Audio(app, cfg);
        a.mic(wynik::add);
        idz(9000);
        assertEquals(List.of(false), wynik);
        assertEquals(0, Sco.zadania);
        a.mic(wynik::add);
        idz(1000);
        a.media();                                        // np. stop w trakcie łączenia
        // After the interrupted attempt the start and stop calls are balanced again, and the
        // result list still holds only the first false.
        idz(9000);
        assertEquals(0, Sco.zadania);
        assertEquals(1, wynik.size());
    }
}
