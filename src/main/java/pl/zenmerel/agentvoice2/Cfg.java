package pl.zenmerel.agentvoice2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Trzymanie preferencji w jednym miejscu.
 */
public class Cfg {

    /** domyślny adres serwera agenta; zmieniany w ustawieniach */
    static final String DEFAULT_HOST = "https://agent.example";

    /** domyślne frazy wysyłające, rozdzielone przecinkami */
    static final String DEFAULT_TRIGGERS = "odbior, od bior, odbiur, od biur";

    /**
     * Stored by name(); renaming a constant makes stored values fall back to HEADSET.
     */
    enum AudioSource { HEADSET, PHONE, TEXT }

    private static final String PREFS = "agent_voice";
    private static final String K_HOST = "host";
    private static final String K_CLIENT = "client_id";
    private static final String K_TOKEN = "api_token";
    /** frazy wywołujące komendę wysłania */
    private static final String K_TRIGGERS = "triggers";
    private static final String K_SPEAK = "speak";
    private static final String K_BG = "background";
    private static final String K_PHONE_MIC = "phone_mic";
    private static final String K_AUDIO_SOURCE = "audio_source";
    private static final String K_CRYPTO_KEY = "crypto_key";

    private final SharedPreferences prefs;

    Cfg(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** adres serwera agenta; bez końcowego "/" żeby doklejać ścieżki spokojnie */
    String host() {
        return prefs.getString(K_HOST, DEFAULT_HOST).replaceAll("/+$", "");
    }

    void setHost(String v) {
        // v must be non-null, since trim() would throw.
        prefs.edit().putString(K_HOST, v.trim()).apply();
    }

    String triggersRaw() {
        return prefs.getString(K_TRIGGERS, DEFAULT_TRIGGERS);
    }

    void setTriggers(String v) {
        prefs.edit().putString(K_TRIGGERS, v.trim()).apply();
    }

    /** jako [Txt.Cmds], żeby Txt dostał gotowe grupy bez znajomości preferencji */
    Txt.Cmds cmds() {
        Txt.Cmds c = new Txt.Cmds();
        c.send = split(triggersRaw());
        return c;
    }

    /**
     * Each comma piece goes through Txt.normalize; pieces that normalize to an empty string are
     * dropped, so stray commas add no empty trigger.
     */
    private static List<String> split(String raw) {
        List<String> out = new ArrayList<>();
        for (String s : raw.split(",")) {
            String t = Txt.normalize(s);
            if (!t.isEmpty()) out.add(t);
        }
        return out;
    }

    boolean speak() {
        return prefs.getBoolean(K_SPEAK, true);
    }

    void setSpeak(boolean v) {
        prefs.edit().putBoolean(K_SPEAK, v).apply();
    }

    boolean background() {
        return prefs.getBoolean(K_BG, false);
    }

    void setBackground(boolean v) {
        prefs.edit().putBoolean(K_BG, v).apply();
    }

    /**
     * Skąd bierzemy głos.
     *
     * Gdy nowego klucza nie ma, wartość wynika ze starego phone_mic
     * (który nie jest kasowany).
     */
    AudioSource audioSource() {
        // No new key means the old phone_mic boolean decides. An unknown stored name also gives
        // HEADSET instead of throwing.
        String v = prefs.getString(K_AUDIO_SOURCE, null);
        if (v == null) {
            return prefs.getBoolean(K_PHONE_MIC, false)
                    ? AudioSource.PHONE : AudioSource.HEADSET;
        }
        try {
            return AudioSource.valueOf(v);
        } catch (IllegalArgumentException ignored) {
            return AudioSource.HEADSET;
        }
    }

    void setAudioSource(AudioSource v) {
        prefs.edit().putString(K_AUDIO_SOURCE, v.name()).apply();
    }

    boolean phoneMic() {
        return audioSource() == AudioSource.PHONE;
    }

    /** tryb tekstowy zamiast głosu */
    boolean textMode() {
        return audioSource() == AudioSource.TEXT;
    }

    /**
     * Tożsamość telefonu wobec agenta, losowana raz i trzymana.
     */
    String clientId() {
        String v = prefs.getString(K_CLIENT, null);
        if (v == null) {
            // "phone-" plus the first 8 characters of a random UUID. It is stored on the first
            // call and reused afterwards.
            v = "phone-" + UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString(K_CLIENT, v).apply();
        }
        return v;
    }

    String token() {
        // Empty when unset; callers send it as is.
        return prefs.getString(K_TOKEN, "");
    }

    void setToken(String v) {
        prefs.edit().putString(K_TOKEN, v.trim()).apply();
    }

    /**
     * Klucz szyfrowania: 32 bajty w Base64, w jednej linii.
     */
    String cryptoKeyB64() {
        return prefs.getString(K_CRYPTO_KEY, "");
    }

    void setCryptoKeyB64(String v) {
        prefs.edit().putString(K_CRYPTO_KEY, v.trim()).apply();
    }

    /** [cryptoKeyB64] dekodowane do bajtów; null, gdy pusty albo ZLE PODANY */
    byte[] cryptoKey() {
        String v = cryptoKeyB64();
        if (v.isEmpty()) return null;
        try {
            // NO_WRAP expects a single line. A 32-byte key is 44 Base64 characters with padding;
            // any other decoded length yields null.
            byte[] k = Base64.decode(v, Base64.NO_WRAP);
            // przyjmujemy tylko klucz 32-bajtowy
            return k.length == 32 ? k : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
