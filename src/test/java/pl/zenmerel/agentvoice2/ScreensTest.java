/*
 * UI tests that drive MainActivity and SettingsActivity through their visible labels, then check
 * what reaches the service, the stored configuration and the router. Each test opens the main
 * screen once a service exists, types and clicks through Start helpers, and polls with czekaj
 * until the flattened screen text shows the result, because replies arrive asynchronously. A
 * screen is compared as the texts of all its views joined with newlines, so one contains() check
 * can cover several adjacent lines.
 */
package pl.zenmerel.agentvoice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Ekrany tak, jak je łączy aplikacja: ekran główny, ustawienia, usługa i router zastępczy. */
public class ScreensTest extends Rig {
    /**
     * Kept so a test can run the pause, stop and destroy steps after finishing the activity.
     */
    private ActivityController<MainActivity> mc;
    private MainActivity main;

    private void otworz() {
        // Starts the service only when svc is still null, so a test can change cfg before opening
        // the screen.
        if (svc == null) usluga();
        mc = Robolectric.buildActivity(MainActivity.class).setup();
        main = mc.get();
        idz(100);
    }

    private SettingsActivity ustawienia() {
        Start.kliknij(main, "Ustawienia");
        // The settings screen is built from the intent the main screen actually started, so the
        // button's wiring is exercised too.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * One view text per line, in the order Start.teksty returns them.
     */
    private static String ekran(Activity a) {
        return String.join("\n", Start.teksty(a.getWindow().getDecorView()));
    }

    private void wyslij(String tekst) {
        Start.wpisz(main, "tekst do agenta", tekst);
        Start.kliknij(main, "Wyślij");
        // The short idle lets work posted by the click run before the test checks anything.
        idz(10);
    }

    @Test public void ustawieniaZapisaneCfgJeOdczytuje() throws Exception {
        otworz();
        final SettingsActivity s = ustawienia();
        // The host is typed with a trailing slash and the token with surrounding spaces. The
        // stored values come back without them.
        Start.wpisz(s, "adres routera", cfg.host() + "/");
        Start.wpisz(s, "token API", " nowy ");
        Start.wpisz(s, "frazy wysyłające, po przecinku", "wyślij, gotowe");
        Start.kliknij(s, "Czytaj odpowiedzi na głos");
        Start.kliknij(s, "Pracuj w tle po zamknięciu ekranu");
        Start.kliknij(s, "Tylko tekst");
        Start.kliknij(s, "Zapisz");
        // A fresh Cfg reads the stored preferences, so these checks cover what was persisted, not
        // just what the screen holds.
        Cfg c = new Cfg(app);
        assertEquals("http://127.0.0.1:" + router.port(), c.host());
        assertEquals("nowy", c.token());
        assertEquals("wyślij, gotowe", c.triggersRaw());
        assertFalse(c.speak());
        assertTrue(c.background());
        assertTrue(c.textMode());
        // The key field was not touched, so saving leaves the existing key.
        assertEquals(KEY, c.cryptoKeyB64());

        // After saving an invalid key, the status text reports the router as lacking a token or
        // key, marks the key invalid and shows the client id.
        Start.wpisz(s, "klucz szyfrowania (Base64, 32 bajty)", "xyz");
        Start.kliknij(s, "Zapisz");
        czekaj("komunikat Proto", () -> ekran(s).contains("router: brak tokenu lub klucza"));
        assertTrue(ekran(s).contains("klucz niepoprawny"));
        assertTrue(ekran(s).contains("klient: " + c.clientId()));
    }

    @Test public void wpisanaTuraDochodziAJejOdpowiedzJestWKokpicie() throws Exception {
        // In text mode the typed text goes out as one turn. The two-sentence reply arrives in
        // parts that the cockpit shows merged with blank lines, still as turn 1 of 1.
        cfg.setAudioSource(Cfg.AudioSource.TEXT);
        otworz();
        wyslij("Napisz test. Uruchom go.");
        assertTrue(ekran(main).contains("wysyłam: Napisz test. Uruchom go."));
        czekaj("odpowiedź w kokpicie", () -> ekran(main).contains(
                "Zrobione: Napisz test. (2 słów)\n\nPolecenie: Uruchom go.\n\nZrobione: Uruchom go. (2 słów)"));
        assertTrue(ekran(main).contains("rozmowa 1: tura 1 / 1"));
        assertEquals(List.of("Napisz test. Uruchom go."), router.turns);
        // Text mode has no listening to return to, so the service settles in IDLE.
        czekaj("bezruch w trybie tekstowym", () -> svc.state() == VoiceService.State.IDLE);
    }

    @Test public void strzalkiPrzegladajaTury() throws Exception {
        cfg.setAudioSource(Cfg.AudioSource.TEXT);
        otworz();
        wyslij("Pierwsza sprawa.");
        czekaj("tura 1", () -> ekran(main).contains("tura 1 / 1"));
        czekaj("bezruch", () -> svc.state() == VoiceService.State.IDLE);
        wyslij("Druga sprawa.");
        czekaj("tura 2", () -> ekran(main).contains("tura 2 / 2 (zapisanych 2)"));
        // ◀ steps back one turn and stays on turn 1 when pressed again. ▶ returns to the latest
        // turn, and each view shows the turn's own text under the arrow.
        Start.kliknij(main, "◀");
        assertTrue(ekran(main).contains("tura 1 / 2 (zapisanych 2)\n▶\nPierwsza sprawa."));
        Start.kliknij(main, "◀");
        assertTrue(ekran(main).contains("tura 1 / 2"));
        Start.kliknij(main, "▶");
        assertTrue(ekran(main).contains("tura 2 / 2 (zapisanych 2)\n▶\nDruga sprawa."));
    }

    @Test public void sterowanieDochodziDoRouteraAWynikJestPokazanyIPowiedziany() throws Exception {
        otworz();
        Start.kliknij(main, "Zatrzymaj agenta");
        // Each control's result appears on screen and is also the last text spoken, and the health
        // check confirms the agent's state at the router.
        czekaj("zatrzymanie", () -> ekran(main).contains("Agent zatrzymany."));
        assertEquals("zatrzymany", new Proto(cfg).health().body.optString("agent"));
        assertEquals("Agent zatrzymany.",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Start.kliknij(main, "Uruchom agenta");
        czekaj("start", () -> ekran(main).contains("Agent uruchomiony."));
        assertEquals("dziala", new Proto(cfg).health().body.optString("agent"));

        File modul = new File(projekt, "modul");
        modul.mkdir();
        Start.wpisz(main, "nowy katalog roboczy", modul.getPath());
        Start.kliknij(main, "Zmień katalog");
        czekaj("nowy katalog", () -> ekran(main).contains("katalog: " + modul.getPath()));
        // A directory that does not exist is refused with an error, and the screen keeps showing
        // the previously accepted directory.
        Start.wpisz(main, "nowy katalog roboczy", new File(projekt, "brak").getPath());
        Start.kliknij(main, "Zmień katalog");
        czekaj("odmowa", () -> ekran(main).contains("Błąd: brak katalogu"));
        assertTrue(ekran(main).contains("katalog: " + modul.getPath()));

        Start.kliknij(main, "Przerwij");
        czekaj("przerwanie", () -> ekran(main).contains("Przerwano odpowiedź."));
    }

    @Test public void nowaSesjaPrzenosiKokpit() throws Exception {
        otworz();
        // A fresh service shows conversation 0. After Nowa sesja the cockpit shows conversation 2
        // with no turns, matching svc.conv().
        assertTrue(ekran(main).contains("rozmowa 0: tura 0 / 0"));
        Start.kliknij(main, "Nowa sesja");
        czekaj("nowa rozmowa", () -> ekran(main).contains("rozmowa 2: tura 0 / 0"));
        assertEquals(2, svc.conv());
    }

    @Test public void modelPobranyZUstawien() throws Exception {
        // bez usługi: po pobraniu nic nie otwiera modelu natywnie
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, VoiceService.class));
        // Opened on its own with the service unbindable, so the download is exercised through the
        // settings screen alone.
        final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(ekran(s).contains("brak modelu"));
        Start.kliknij(s, "Pobierz model mowy");
        czekaj("pobranie", () -> ekran(s).contains("model pobrany"));
        // After the download the model is present on disk and the screen shows its absolute
        // directory.
        assertTrue(Models.present(app));
        assertTrue(ekran(s).contains("model: " + Models.dir(app).getAbsolutePath()));
    }

    @Test public void diagnozaPokazujeZdrowieRoutera() throws Exception {
        otworz();
        final SettingsActivity s = ustawienia();
        // Diagnostics show the router's health JSON as raw text, together with whether speech
        // synthesis and the model are ready; the model is not ready here.
        czekaj("diagnoza", () -> ekran(s).contains("\"agent\":\"dziala\""));
        assertTrue(ekran(s).contains("synteza gotowa: tak"));
        assertTrue(ekran(s).contains("model gotowy: nie"));
        assertTrue(ekran(s).contains("wersja: 1.0"));
    }

    @Test public void pustePoleNicNieWysyla() throws Exception {
        otworz();
        // Neither the empty text nor "ab" is queued or reaches the router. "ab" also stays in the
        // field rather than being cleared.
        wyslij("");
        wyslij("ab");
        idz(5000);
        assertEquals(0, svc.store().pendingCount());
        assertTrue(router.turns.isEmpty());
        assertEquals("ab", Start.<android.widget.EditText>widok(main.getWindow().getDecorView(), "tekst do agenta").getText().toString());
    }

    @Test public void zamkniecieEkranuKonczyUslugeTylkoBezPracyWTle() {
        // With background work on, closing the main screen leaves the service running. With it
        // off, the service stops itself.
        cfg.setBackground(true);
        otworz();
        main.finish();
        mc.pause().stop().destroy();
        assertFalse(shadowOf(svc).isStoppedBySelf());
        // A second main screen is opened on the same service after the setting is changed.
        cfg.setBackground(false);
        otworz();
        main.finish();
        mc.pause().stop().destroy();
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }
}
