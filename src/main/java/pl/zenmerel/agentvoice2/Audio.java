package pl.zenmerel.agentvoice2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Przełączanie mikrofonu między zestawem Bluetooth (SCO) a trybem mediów (A2DP).
 *
 *   - słuchamy w MODE_IN_COMMUNICATION;
 *   - SCO uznajemy za gotowe dopiero po CONNECTED z SCO_AUDIO_STATE;
 *   - startBluetoothSco() wołamy chwilę po ustawieniu trybu ([SETTLE_MS]);
 *   - bez CONNECTED przez [SCO_TIMEOUT_MS] → wynik false.
 */
public class Audio {

    static final String TAG = "agentvoice";        // JEDNE miejsce na nazwę taga logcatu

    /**
     * Result callback; ok is true when a mic path is usable. mic() calls it once per call, either
     * directly or through finish().
     */
    interface Ready {
        void onReady(boolean ok);
    }

    private static final long SCO_TIMEOUT_MS = 8000;
    /** opóźnienie startu SCO po ustawieniu trybu */
    private static final long SETTLE_MS = 600;

    private final Context ctx;
    private final AudioManager am;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Cfg cfg;

    private Ready pending;
    private boolean scoOn = false;
    /**
     * True only between starting an SCO attempt and finish(). It gates the delayed
     * startBluetoothSco() and makes finish() run at most once.
     */
    private boolean waiting = false;
    private BroadcastReceiver scoWatch;
    private Runnable timeout;

    Audio(Context ctx, Cfg cfg) {
        this.ctx = ctx.getApplicationContext();
        this.cfg = cfg;
        am = (AudioManager) this.ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    /** jak true, używamy mikrofonu telefonu i SCO pomijamy */
    boolean phoneMic() {
        return cfg != null && cfg.phoneMic();
    }

    /** czy w ogóle jest co podłączyć (dla diagnozy, nie dla decyzji) */
    boolean hasHeadsetMic() {
        if (am == null) return false;
        // From API 23 the input device list is checked. Older versions fall back to off-call SCO
        // support, which reflects the phone rather than a connected headset.
        if (Build.VERSION.SDK_INT >= 23) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
            return false;
        }
        return am.isBluetoothScoAvailableOffCall();
    }

    boolean scoActive() {
        return scoOn;
    }

    /** woła [cb] z wynikiem, raz — SCO stoi albo się nie udało */
    void mic(Ready cb) {
        if (am == null) {
            Log.e(Audio.TAG, "mic: brak AudioManager");
            cb.onReady(false);
            return;
        }
        if (phoneMic()) {
            Log.i(Audio.TAG, "mic: tryb mikrofonu telefonu — SCO pomijam");
            media();
            cb.onReady(true);
            return;
        }
        if (scoOn) {
            Log.i(Audio.TAG, "mic: SCO juz stoi");
            cb.onReady(true);
            return;
        }
        if (!am.isBluetoothScoAvailableOffCall()) {
            Log.e(Audio.TAG, "mic: isBluetoothScoAvailableOffCall=false — telefon nie daje SCO poza rozmowa");
            cb.onReady(false);
            return;
        }

        Log.i(Audio.TAG, "mic: startuje SCO, zestaw z mikrofonem=" + hasHeadsetMic());
        // The receiver, the timeout and the delayed start all run on the main looper, so pending,
        // waiting and scoOn are only touched there.
        pending = cb;
        waiting = true;
        scoWatch = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                int st = i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                Log.i(Audio.TAG, "mic: SCO_AUDIO_STATE=" + st
                        + " (1=CONNECTED, 0=DISCONNECTED, -1=ERROR, 2=CONNECTING)");
                // Only CONNECTED completes the attempt. DISCONNECTED, ERROR and CONNECTING are
                // just logged, so a failed connect ends only through the 8000 ms timeout.
                if (st == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    am.setBluetoothScoOn(true);
                    scoOn = true;
                    finish(true);
                }
            }
        };

        timeout = new Runnable() {
            @Override
            public void run() {
                Log.e(Audio.TAG, "mic: TIMEOUT — SCO nie wstalo w " + SCO_TIMEOUT_MS + " ms");
                am.stopBluetoothSco();   // startBluetoothSco() poszło SETTLE_MS po starcie — oddaję żądanie
                finish(false);
            }
        };
        // The timeout is armed before anything else, so every attempt that sets waiting ends in
        // finish().
        ui.postDelayed(timeout, SCO_TIMEOUT_MS);

        // The receiver is registered before startBluetoothSco(), which runs SETTLE_MS later, so
        // the CONNECTED broadcast cannot arrive unheard.
        ctx.registerReceiver(scoWatch,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
        am.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // start SCO chwilę po ustawieniu trybu, o ile dalej czekamy
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the start when finish() has already cleared waiting.
                if (waiting) am.startBluetoothSco();
            }
        }, SETTLE_MS);
    }

    /**
     * Powrót do muzyki. Zwalnia SCO i wraca do trybu normalnego.
     */
    void media() {
        if (am == null) return;
        // Unhooks any pending receiver and timeout before the mode is changed back. An attempt
        // still waiting is dropped and its SCO request (made or still delayed) given back.
        release();
        if (waiting) { waiting = false; am.stopBluetoothSco(); }
        if (scoOn) {
            Log.i(Audio.TAG, "media: zwalniam SCO, wracam na A2DP");
            am.setBluetoothScoOn(false);
            am.stopBluetoothSco();
            scoOn = false;
        }
        // Reset even when scoOn is false, e.g. after a timed-out attempt that had already set
        // MODE_IN_COMMUNICATION.
        am.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * Czy SCO wciąż stoi.
     *
     * Przy mikrofonie telefonu zawsze "sprawne": nie ma czego zrywać.
     */
    boolean scoStillUp() {
        if (phoneMic()) return true;
        if (am == null || !scoOn) return false;
        // scoOn stays true until media(), so on API 23+ the device list decides whether the
        // headset input is still there.
        if (Build.VERSION.SDK_INT >= 23) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
            }
            return false;
        }
        return am.isBluetoothScoOn();
    }

    /** do diagnozy w ustawieniach: co tam widzimy */
    String info() {
        if (am == null) return "audio: brak";
        if (phoneMic()) return "mikrofon telefonu (wybrany w ustawieniach)";
        StringBuilder s = new StringBuilder();
        s.append(scoOn ? "SCO (mikrofon zestawu)" : "A2DP (mikrofon telefonu)");
        if (!hasHeadsetMic()) s.append(" — BRAK ZESTAWU");
        if (Build.VERSION.SDK_INT >= 23) {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        && d.getProductName() != null) {
                    s.append(" · ").append(d.getProductName());
                    break;
                }
            }
        }
        return s.toString();
    }

    /**
     * The CONNECTED broadcast and the timeout can both fire; the waiting check drops whichever
     * comes second.
     */
    private void finish(boolean ok) {
        if (!waiting) return;
        waiting = false;
        release();                  // odpięcie receivera i timeoutu przed wywołaniem cb
        Ready cb = pending;
        pending = null;
        if (cb != null) cb.onReady(ok);
    }

    private void release() {
        if (timeout != null) {
            ui.removeCallbacks(timeout);
            timeout = null;
        }
        if (scoWatch != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException;
            // ignoring it keeps release() repeatable.
            try {
                ctx.unregisterReceiver(scoWatch);
            } catch (IllegalArgumentException ignored) {
            }
            scoWatch = null;
        }
    }

    void shutdown() {
        media();
    }
}
