package pl.zenmerel.agentvoice2;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Komunikacja HTTP z routerem przez szyfrowany endpoint /v1/env.
 *
 * Każde żądanie (i każda odpowiedź) idzie zapieczętowane przez {@link Crypto}
 * kluczem z ustawień, z tokenem jako AAD. Jawnie na drucie są wyłącznie: stała "v",
 * nonce, ciphertext oraz nagłówek tokenu. Całe żądanie (metoda, ścieżka, ciało)
 * ukryte jest w kopercie {"method","path","body","ts"}; odpowiedź — {"status","body"}.
 *
 * Wszystkie metody zwracają Res: {code, body, error}.
 */
public class Proto {

    private final Cfg cfg;

    Proto(Cfg cfg) { this.cfg = cfg; }

    /** POST /v1/say — tekst do agenta. */
    Res say(String msgId, String text, String channel) {
        try {
            JSONObject b = new JSONObject();
            b.put("msg_id", msgId);
            b.put("text", text);
            b.put("channel", channel);
            b.put("client_id", cfg.clientId());
            b.put("app", version());
            return request("POST", "/v1/say", b);
        } catch (Exception e) { return fail(e); }
    }

    /** Wersja aplikacji wysyłana w polu "app". */
    static String version() {
        return "r" + BuildConfig.SVN_REV + " (" + BuildConfig.BUILT_AT + ")";
    }

    /** GET /v1/poll?ack=N — odbiór nowych zdarzeń po potwierdzonym numerze. */
    Res poll(long ack) {
        return request("GET", "/v1/poll?client_id=" + enc(cfg.clientId()) + "&ack=" + ack, null);
    }

    /** POST /v1/ack?seq=N — potwierdzenie odbioru. */
    Res ack(long seq) {
        return request("POST", "/v1/ack?client_id=" + enc(cfg.clientId()) + "&seq=" + seq, null);
    }

    /** GET /health. */
    Res health() { return request("GET", "/health", null); }

    /** GET /v1/ping — żywość routera (krótki timeout 4 s). */
    Res ping() { return request("GET", "/v1/ping", null, 4000); }

    /** GET /v1/usage — limity i zużycie. */
    Res usage() { return request("GET", "/v1/usage", null); }

    /** POST /v1/interrupt — przerwij bieżącą odpowiedź. */
    Res interrupt(String msgId) {
        return request("POST", "/v1/interrupt" + qMsgId(msgId), null);
    }

    /** POST /v1/agent/stop — zatrzymaj agenta. */
    Res agentStop(String msgId) {
        return request("POST", "/v1/agent/stop" + qMsgId(msgId), null);
    }

    /** POST /v1/agent/start — uruchom agenta. */
    Res agentStart(String msgId) {
        return request("POST", "/v1/agent/start" + qMsgId(msgId), null);
    }

    /** POST /v1/new_session — nowa sesja rozmowy. */
    Res newSession() {
        return request("POST", "/v1/new_session", null);
    }

    /** POST /v1/clientlog — wyślij zrzut logu klienta (timeout 30 s). */
    Res sendLog(JSONArray events) {
        try {
            JSONObject b = new JSONObject();
            b.put("client_id", cfg.clientId());
            b.put("events", events);
            return request("POST", "/v1/clientlog", b, 30000);
        } catch (Exception e) { return fail(e); }
    }

    /** GET /v1/cwd — bieżący katalog roboczy agenta. */
    Res getCwd() {
        return request("GET", "/v1/cwd", null);
    }

    /** POST /v1/cwd {path} — przełącz katalog roboczy agenta. */
    Res setCwd(String path, String msgId) {
        try {
            JSONObject b = new JSONObject();
            b.put("path", path);
            if (msgId != null) b.put("msg_id", msgId);
            return request("POST", "/v1/cwd", b);
        } catch (Exception e) { return fail(e); }
    }

    /** GET /v1/agent/account — dane konta agenta. */
    Res getAccount() {
        return request("GET", "/v1/agent/account", null);
    }

    /**
     * msg_id is optional. When it is null the whole query string is left out, not sent empty.
     */
    private static String qMsgId(String msgId) {
        return msgId == null ? "" : "?msg_id=" + enc(msgId);
    }

    /** Domyślny timeout czytania. */
    private static final int TIMEOUT_MS = 20000;

    private Res request(String method, String path, JSONObject body) {
        return request(method, path, body, TIMEOUT_MS);
    }

    /**
     * Opakuj i wyślij zaszyfrowane na /v1/env.
     * <ul>
     *   <li>Timeout połączenia to najwyżej 6 s, timeout czytania — podany.</li>
     *   <li>Awaria dostarczenia (timeout itp.) → code 0 z czytelnym powodem.</li>
     * </ul>
     */
    private Res request(String method, String path, JSONObject body, int readTimeout) {
        Res r = new Res();

        String token = cfg.token();
        byte[] key = cfg.cryptoKey();
        // With no token or no key nothing is sent. The result has the same shape as a delivery
        // failure: code 0 plus a readable message.
        if (token.isEmpty() || key == null) {
            r.code = 0;
            r.error = "brak tokenu lub klucza szyfrowania \u2014 uzupe\u0142nij w Ustawieniach";
            return r;
        }
        // The token bytes serve as AAD, so opening succeeds only when both sides seal with this
        // same token. The same token also travels in plain text in the X-Api-Token header.
        byte[] aad = token.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection c = null;
        try {
            // --- Koperta wewnętrzna (to, co router dostaje po rozszyfrowaniu) ---
            JSONObject plain = new JSONObject();
            plain.put("method", method);
            plain.put("path", path);
            plain.put("body", body);                                 // JSONObject albo null
            // The timestamp sits inside the sealed envelope, so it is covered by the seal and not
            // visible on the wire.
            plain.put("ts", System.currentTimeMillis());

            Crypto.SealResult sealed = Crypto.seal(key,
                    plain.toString().getBytes(StandardCharsets.UTF_8), aad);

            // --- Koperta transportowa (to, co widać na drucie) ---
            JSONObject outer = new JSONObject();
            outer.put("v", 1);
            outer.put("n", b64(sealed.nonce));
            outer.put("ct", b64(sealed.ciphertext));

            c = (HttpURLConnection) new URL(cfg.host() + "/v1/env").openConnection();
            c.setRequestMethod("POST");
            // The connect timeout is capped at 6 s and never exceeds the read timeout. ping() with
            // 4000 gives 4000/4000, and the default 20000 gives 6000/20000.
            c.setConnectTimeout(Math.min(6000, readTimeout));
            c.setReadTimeout(readTimeout);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("X-Api-Token", token);

            c.setDoOutput(true);
            OutputStream os = c.getOutputStream();
            os.write(outer.toString().getBytes(StandardCharsets.UTF_8));
            os.close();

            int code = c.getResponseCode();
            // For 400 and above the text comes from the error stream, because getInputStream
            // throws for those codes. A null error stream is handled by read().
            InputStream is = (code >= 400) ? c.getErrorStream() : c.getInputStream();
            String s = read(is);

            // Only HTTP 200 is expected to carry a sealed envelope. Any other status, 2xx
            // included, becomes code 0 with the status and raw text in error.
            if (code != 200 || s == null || s.isEmpty()) {
                // Błąd HTTP albo pusta odpowiedź — kod i treść trafiają do opisu błędu.
                r.code = 0;
                r.error = "HTTP " + code + (s != null && !s.isEmpty() ? ": " + s : "");
                return r;
            }

            // Otwórz ciphertext odpowiedzi, by odzyskać wewnętrzne {status, body}.
            JSONObject outerResp = new JSONObject(s);
            byte[] nonce = unb64(outerResp.getString("n"));
            byte[] ct = unb64(outerResp.getString("ct"));
            // The response is opened with the same key and AAD as the request. Anything thrown
            // here ends in the catch below as code 0.
            byte[] plaintext = Crypto.open(key, nonce, ct, aad);

            JSONObject inner = new JSONObject(new String(plaintext, StandardCharsets.UTF_8));
            // code is the router's inner status, not the HTTP status, which is always 200 on this
            // path. A missing status gives 0, so ok() fails.
            r.code = inner.optInt("status", 0);
            r.body = inner.optJSONObject("body");     // null, gdy wewnętrzne body było null
            return r;
        } catch (Exception e) {
            r.code = 0;
            // Delivery and parse failures report the exception's simple class name and message,
            // always with code 0.
            r.error = e.getClass().getSimpleName() + ": " + e.getMessage();
            return r;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String b64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    private static byte[] unb64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    private static String read(InputStream is) throws Exception {
        if (is == null) return null;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
        is.close();
        return buf.toString("UTF-8");
    }

    /**
     * Used when building the JSON body fails before any request. error holds only the message,
     * which can be null.
     */
    private static Res fail(Exception e) {
        Res r = new Res();
        r.code = 0;
        r.error = e.getMessage();
        return r;
    }

    private static String enc(String s) {
        // If encoding throws, the raw string is used unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    // --- wynik wywołania ---
    static class Res {
        int code;
        JSONObject body;     // rozszyfrowana treść odpowiedzi
        String error;
        /**
         * Success needs both status 200 and a non-null inner body. A 200 whose body was null or
         * not an object is not ok.
         */
        boolean ok() { return code == 200 && body != null; }
    }

    /**
     * Missing fields get defaults: part_no 1, final true and state "done". A turn without part
     * data is therefore one finished part, and the conversation comes from convFallback.
     */
    static Store.Turn turnFromJson(JSONObject o, int convFallback) {
        Store.Turn t = new Store.Turn();
        t.conv = o.optInt("conversation_id", convFallback);
        t.turnNo = o.optInt("turn_no", 0);
        t.msgId = o.optString("msg_id", null);
        t.ts = o.optString("ts", "");
        t.state = o.optString("state", "done");
        t.channel = o.optString("channel", "");
        t.raw = o.optString("raw", "");
        t.recognized = o.optString("recognized", "");
        t.intent = o.optString("intent", "");
        t.answer = o.optString("answer", "");
        t.partNo = o.optInt("part_no", 1);
        t.finalPart = o.optBoolean("final", true);
        return t;
    }
}
