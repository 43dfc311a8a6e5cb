package pl.zenmerel.agentvoice2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Przerwanie — gdy dzieje się coś ważniejszego niż audio aplikacji, cichniemy
 * (naZatrzymanie), a gdy powody ustaną, zgłaszamy możliwość wznowienia (naZwolnienie).
 *
 * Dwa źródła sygnałów:
 * <ul>
 *   <li>FOKUS AUDIO (AudioManager) — inna aplikacja przejmuje dźwięk; tracimy fokus
 *       i milkniemy.</li>
 *   <li>STAN TELEFONU (TelephonyManager) — dzwoni telefon albo trwa rozmowa. Wymaga
 *       uprawnienia READ_PHONE_STATE; bez zgody działamy na samym fokusie.</li>
 * </ul>
 * Wznowienie tylko wtedy, gdy odtwarzanie jest wstrzymane, żadna rozmowa nie trwa
 * i fokus nie jest utracony.
 */
public class Przerwanie {

    /** Odbiorca zdarzeń przerwania. */
    interface Sluchacz {
        void naZatrzymanie();
        void naZwolnienie();
        /** Wpis diagnostyczny o zdarzeniu systemowym. */
        void diag(String zdarzenie);
    }

    private final Context ctx;
    private final Sluchacz cb;
    private final AudioManager am;

    /** Trwa rozmowa telefoniczna / fokus audio utracony. */
    private volatile boolean rozmowa = false;
    private volatile boolean bezFokusu = false;

    private volatile boolean wstrzymane = false;

    private TelephonyManager tm;
    private PhoneStateListener callWatch;

    /**
     * All three kinds of loss are handled alike, including CAN_DUCK: the app goes silent instead
     * of lowering its volume. Only GAIN clears bezFokusu, and other values are ignored.
     */
    private final AudioManager.OnAudioFocusChangeListener focusWatch =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int zmiana) {
                    cb.diag("onAudioFocusChange zmiana=" + zmiana);
                    switch (zmiana) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.i(Audio.TAG, "przerwanie: fokus odzyskany");
                            bezFokusu = false;
                            sprobujZwolnic();
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            Log.i(Audio.TAG, "przerwanie: utrata fokusu " + zmiana);
                            bezFokusu = true;
                            zatrzymaj();
                            break;
                        default:
                            break;
                    }
                }
            };

    Przerwanie(Context ctx, Sluchacz cb) {
        // The application context is kept so this object does not hold on to an Activity.
        this.ctx = ctx.getApplicationContext();
        this.cb = cb;
        this.am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Czy odtwarzanie jest wstrzymane z powodu przerwania? */
    boolean wstrzymane() { return wstrzymane; }

    /** Czy trwa rozmowa telefoniczna? */
    boolean rozmowaTrwa() { return rozmowa; }

    /** Wystartuj oba nasłuchy (fokus + telefon). */
    void start() {
        if (am != null) {
            // GAIN (nie transient): prosimy o fokus na czas nieokreślony.
            int r = am.requestAudioFocus(focusWatch, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            Log.i(Audio.TAG, "przerwanie: fokus zadany, wynik=" + r);
            // The request result is only logged, and the flag is reset either way.
            bezFokusu = false;
        }
        startTelefon();
    }

    /** Zwolnij nasłuchy i wyczyść stan wstrzymania. */
    void stop() {
        if (am != null) am.abandonAudioFocus(focusWatch);
        stopTelefon();
        // Clearing wstrzymane means the next loss after a restart reports naZatrzymanie again.
        wstrzymane = false;
    }

    // --- stan telefonu (uprawnienie READ_PHONE_STATE) ---

    private void startTelefon() {
        if (ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // Bez zgody polegamy na samym fokusie.
            Log.i(Audio.TAG, "przerwanie: brak zgody na stan telefonu \u2014 sam fokus");
            return;
        }
        try {
            tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return;
            callWatch = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int stan, String numer) {
                    cb.diag("onCallStateChanged stan=" + stan);
                    // Only transitions act. Going from ringing to off-hook keeps rozmowa true and
                    // triggers nothing new.
                    boolean bylo = rozmowa;
                    // Ringing and off-hook both count as a call. Only IDLE ends it.
                    rozmowa = (stan != TelephonyManager.CALL_STATE_IDLE);
                    Log.i(Audio.TAG, "przerwanie: stan telefonu=" + stan);
                    if (rozmowa && !bylo) {
                        zatrzymaj();          // zadzwonili → cichniemy
                    } else if (!rozmowa && bylo) {
                        sprobujZwolnic();     // rozmowa skończona → można grać dalej
                    }
                }
            };
            tm.listen(callWatch, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            Log.w(Audio.TAG, "przerwanie: nas\u0142uch stanu telefonu niedost\u0119pny", e);
            // tm is nulled so that stopTelefon skips unregistering a listener that was never
            // registered.
            tm = null;
        }
    }

    private void stopTelefon() {
        try {
            if (tm != null && callWatch != null) tm.listen(callWatch, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {}
        tm = null;
        callWatch = null;
    }

    // --- wstrzymanie / wznowienie ---

    private void zatrzymaj() {
        // naZatrzymanie fires once per pause. Further losses while already paused are absorbed.
        if (wstrzymane) return;
        wstrzymane = true;
        cb.naZatrzymanie();
    }

    /** Zgłoś zwolnienie tylko, gdy jesteśmy wstrzymani, żadna rozmowa nie trwa
     *  i fokus nie jest utracony. */
    private void sprobujZwolnic() {
        if (!wstrzymane) return;
        if (rozmowa || bezFokusu) return;
        // This can fire on every release event while wstrzymane stays true. It stops only after
        // the receiver calls zwolnione().
        cb.naZwolnienie();
    }

    /** Odbiorca potwierdził wznowienie — kasujemy stan wstrzymania. */
    void zwolnione() {
        wstrzymane = false;
    }

    /** Czy trzeba poprosić o READ_PHONE_STATE (Android 6+)? */
    static boolean zgodaPotrzebna(Context ctx) {
        // Below API 23 the permission is granted at install, so no runtime request is ever needed.
        return Build.VERSION.SDK_INT >= 23
                && ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED;
    }
}
