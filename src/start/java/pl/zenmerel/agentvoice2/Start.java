package pl.zenmerel.agentvoice2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.media.AudioTrack;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Start aplikacji w Robolectricu (zastępstwo Androida), jak zrobiłby to telefon:
 * usługa tworzona i wiązana, polski głos obecny, ekran główny otwarty.
 * Ustawienia z -Dhost, -Dtoken, -Dkey wpisywane w pola ekranu ustawień i zapisywane,
 * -Dtekst wysyłany z ekranu głównego; przez -Dsekundy teksty ekranu drukowane przy każdej zmianie.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Glosnik.class)
public class Start {

    /** Głośnik telefonu: zapis szumu trwa tyle, ile jego odtwarzanie; długości sygnałów (w próbkach) zapamiętane. */
    @Implements(AudioTrack.class)
    public static class Glosnik extends ShadowAudioTrack {
        static final List<Integer> sygnaly = Collections.synchronizedList(new ArrayList<Integer>());

        @Implementation
        protected int native_write_short(short[] dane, int od, int ile, int format, boolean czekaj) {
            if ("earcon".equals(Thread.currentThread().getName())) sygnaly.add(ile);
            else try { Thread.sleep(ile / 16); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return ile;
        }
    }

    @Test public void start() throws Exception {
        usluga();
        ActivityController<MainActivity> mainC = Robolectric.buildActivity(MainActivity.class).setup();
        Activity main = mainC.get();
        if (System.getProperty("host") != null || System.getProperty("token") != null || System.getProperty("key") != null) {
            kliknij(main, "Ustawienia");
            mainC.pause().stop();
            ActivityController<SettingsActivity> ust =
                    Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
            wpisz(ust.get(), "adres routera", System.getProperty("host"));
            wpisz(ust.get(), "token API", System.getProperty("token"));
            wpisz(ust.get(), "klucz szyfrowania (Base64, 32 bajty)", System.getProperty("key"));
            kliknij(ust.get(), "Zapisz");
            czekaj(2000, ust.get());
            ust.pause();                          // powrót do ekranu głównego
            mainC.restart().resume();
            ust.stop().destroy();
        }
        if (System.getProperty("tekst") != null) {
            wpisz(main, "tekst do agenta", System.getProperty("tekst"));
            kliknij(main, "Wyślij");
        }
        czekaj(Long.getLong("sekundy", 30) * 1000, main);
    }

    /** Część Androida: polski głos, usługa utworzona i dostępna dla bindService, syntezator zainicjowany. */
    static ServiceController<VoiceService> usluga() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pl", "PL"));
        ServiceController<VoiceService> sc = Robolectric.buildService(VoiceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VoiceService.class), sc.get().onBind(null));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return sc;
    }

    /** Pętla główna przez podany czas; teksty ekranu drukowane, gdy się zmienią. */
    static void czekaj(long ms, Activity a) throws InterruptedException {
        String bylo = "";
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String jest = String.join("\n", teksty(a.getWindow().getDecorView()));
            if (!jest.equals(bylo)) System.out.println("--- " + a.getTitle() + " ---\n" + jest);
            bylo = jest;
            Thread.sleep(100);
        }
    }

    static List<String> teksty(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(teksty(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Widok o danym napisie albo podpowiedzi. */
    @SuppressWarnings("unchecked")
    static <T extends TextView> T widok(View v, String napis) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (napis.contentEquals(t.getText()) || (t.getHint() != null && napis.contentEquals(t.getHint()))) return (T) t;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = widok(((ViewGroup) v).getChildAt(i), napis);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void kliknij(Activity a, String napis) {
        widok(a.getWindow().getDecorView(), napis).performClick();
    }

    static void wpisz(Activity a, String podpowiedz, String tekst) {
        if (tekst != null) widok(a.getWindow().getDecorView(), podpowiedz).setText(tekst);
    }
}
