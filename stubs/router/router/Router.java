// Zastępczy router (stand-in): prawdziwy router użytkownika, z agentem kodującym, jest tu nieosiągalny.
// Mówi protokołem aplikacji naprawdę (koperty AES-256-GCM na /v1/env, własny kod javax.crypto),
// a „agent” buduje odpowiedzi z tekstu tury: jedna część na zdanie.
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class Router {

    private final String token;
    private final byte[] key;
    private final String email;
    private final File model;
    private int port;
    private File cwd;
    private volatile HttpServer server;

    /** Tury odebrane (tekst), w kolejności przyjęcia. */
    public final List<String> turns = Collections.synchronizedList(new ArrayList<String>());
    /** Zdarzenia z /v1/clientlog. */
    public final List<JSONObject> clientLog = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final Set<String> seen = new HashSet<>();
    private final ArrayDeque<JSONObject> queue = new ArrayDeque<>();
    private final List<JSONObject> given = new ArrayList<>();
    private final Map<String, Long> acks = new HashMap<>();
    private Work current;
    private long seq = 0;
    private int conv = 1;
    private int turnNo = 0;
    private boolean stopped = false;
    private boolean askLogs = false;
    private long chars = 0;

    /** Tura, nad którą agent pracuje: części do wydania, po jednej na zdanie. */
    private static class Work {
        final JSONObject turn;
        final int turnNo;
        final List<String> sentences = new ArrayList<>();
        int next = 0;
        boolean continuingSaid = false;

        Work(JSONObject turn, int turnNo) {
            this.turn = turn;
            this.turnNo = turnNo;
            for (String s : turn.optString("text").split("(?<=[.!?])\\s+")) {
                if (!s.trim().isEmpty()) sentences.add(s.trim());
            }
        }
    }

    public Router(int port, String token, String keyB64, String email, File cwd, File model) {
        this.port = port;
        this.token = token;
        this.key = Base64.getDecoder().decode(keyB64);
        this.email = email;
        this.cwd = cwd;
        this.model = model;
    }

    /** Start i stop bez blokady routera: stop czeka na wątek, który może w niej czekać na trasę. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() {
        HttpServer s = server;
        server = null;
        if (s != null) s.stop(0);
    }

    public int port() { return port; }

    /** Następny poll poprosi aplikację o dziennik zdarzeń (raz). */
    public synchronized void askForLog() { askLogs = true; }

    /** Jak zgubione potwierdzenie: ostatnio wydana część pójdzie jeszcze raz. */
    public synchronized void loseLastAck() {
        for (Map.Entry<String, Long> e : acks.entrySet()) e.setValue(e.getValue() - 1);
    }

    // --- HTTP ---------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/ping.html")) { send(ex, 200, "text/html", "<html><body>ok</body></html>".getBytes(StandardCharsets.UTF_8)); return; }
            if (!token.equals(ex.getRequestHeaders().getFirst("X-Api-Token"))) { plain(ex, 401, "zly token"); return; }
            if (path.equals("/v1/model") && "GET".equals(ex.getRequestMethod())) { model(ex); return; }
            if (!path.equals("/v1/env") || !"POST".equals(ex.getRequestMethod())) { plain(ex, 404, "nieznana sciezka"); return; }
            JSONObject inner;
            byte[] aad = token.getBytes(StandardCharsets.UTF_8);
            try {
                JSONObject outer = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                byte[] nonce = Base64.getDecoder().decode(outer.getString("n"));
                byte[] ct = Base64.getDecoder().decode(outer.getString("ct"));
                inner = new JSONObject(new String(gcm(Cipher.DECRYPT_MODE, nonce, aad).doFinal(ct), StandardCharsets.UTF_8));
            } catch (Exception e) {
                plain(ex, 400, "koperta nie otwiera sie");
                return;
            }
            JSONObject res = new JSONObject();
            try {
                route(inner.getString("method"), inner.getString("path"), inner.optJSONObject("body"), res);
            } catch (Exception e) {
                res.put("status", 500);
                res.put("body", new JSONObject().put("error", String.valueOf(e)));
            }
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            byte[] ct = gcm(Cipher.ENCRYPT_MODE, nonce, aad).doFinal(res.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject out = new JSONObject();
            out.put("n", Base64.getEncoder().encodeToString(nonce));
            out.put("ct", Base64.getEncoder().encodeToString(ct));
            send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            plain(ex, 500, String.valueOf(e));
        }
    }

    private Cipher gcm(int mode, byte[] nonce, byte[] aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(aad);
        return c;
    }

    private static void plain(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Katalog modelu spakowany pod jednym katalogiem nadrzędnym. */
    private void model(HttpExchange ex) throws IOException {
        if (model == null || !model.isDirectory()) { plain(ex, 404, "brak modelu"); return; }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(buf)) { zipDir(zip, model, model.getName() + "/"); }
        send(ex, 200, "application/zip", buf.toByteArray());
    }

    private static void zipDir(ZipOutputStream zip, File dir, String prefix) throws IOException {
        zip.putNextEntry(new ZipEntry(prefix));
        zip.closeEntry();
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) { zipDir(zip, f, prefix + f.getName() + "/"); continue; }
            zip.putNextEntry(new ZipEntry(prefix + f.getName()));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
    }

    // --- trasy wewnątrz koperty --------------------------------------------------

    private synchronized void route(String method, String full, JSONObject body, JSONObject res) throws Exception {
        int q = full.indexOf('?');
        String path = q < 0 ? full : full.substring(0, q);
        Map<String, String> args = query(q < 0 ? "" : full.substring(q + 1));
        JSONObject out = new JSONObject();
        int status = 200;
        String route = method + " " + path;
        switch (route) {
            case "GET /health":
                out.put("ok", true).put("agent", stopped ? "zatrzymany" : "dziala")
                        .put("cwd", cwd.getPath()).put("queue", queue.size() + (current != null ? 1 : 0));
                break;
            case "GET /v1/ping": out.put("ok", true); break;
            case "POST /v1/say": say(body, out); break;
            case "GET /v1/poll":
                ack(args.get("client_id"), args.get("ack"));
                out = poll(args.get("client_id"));
                break;
            case "POST /v1/ack": ack(args.get("client_id"), args.get("seq")); out.put("ok", true); break;
            case "GET /v1/usage": usage(out); break;
            case "GET /v1/agent/account": out.put("email", email); break;
            case "POST /v1/interrupt":
                int dropped = 0;
                if (current != null) {
                    dropped = current.sentences.size() - current.next;
                    current.sentences.subList(current.next, current.sentences.size()).clear();
                    if (current.next == 0) current = null;
                }
                out.put("ok", true).put("dropped", dropped);
                break;
            case "POST /v1/agent/stop": stopped = true; out.put("ok", true).put("agent", "zatrzymany"); break;
            case "POST /v1/agent/start": stopped = false; out.put("ok", true).put("agent", "dziala"); break;
            case "POST /v1/new_session":
                conv++;
                turnNo = 0;
                out.put("conversation_id", conv);
                break;
            case "POST /v1/clientlog":
                JSONArray ev = body.optJSONArray("events");
                for (int i = 0; ev != null && i < ev.length(); i++) {
                    clientLog.add(ev.getJSONObject(i));
                    System.out.println("log " + body.optString("client_id") + ": " + ev.getJSONObject(i));
                }
                out.put("ok", true);
                break;
            case "GET /v1/cwd": out.put("path", cwd.getPath()); break;
            case "POST /v1/cwd":
                File dir = new File(body.optString("path", ""));
                if (dir.isDirectory()) {
                    cwd = dir.getCanonicalFile();
                    out.put("ok", true).put("path", cwd.getPath());
                } else {
                    status = 404;
                    out.put("ok", false).put("error", "brak katalogu " + dir.getPath());
                }
                break;
            default:
                status = 404;
                out.put("error", "nieznana sciezka " + route);
        }
        if (askLogs && "GET /v1/poll".equals(route)) {
            // dziennik od pierwszego zdarzenia, którego router jeszcze nie ma
            out.put("logs", clientLog.isEmpty() ? 1 : clientLog.get(clientLog.size() - 1).getLong("id") + 1);
            askLogs = false;
        }
        res.put("status", status);
        res.put("body", out);
    }

    private void say(JSONObject body, JSONObject out) throws Exception {
        String msgId = body.optString("msg_id");
        out.put("accepted", true);
        if (!seen.add(msgId)) return;     // powtórka tej samej tury
        queue.add(body);
        turns.add(body.optString("text"));
        System.out.println("tura od " + body.optString("client_id") + " (" + body.optString("channel") + "): "
                + body.optString("text"));
    }

    /** Nowy klient zaczyna od bieżącego numeru: dawnych części nie dostaje. */
    private long acked(String client) {
        acks.putIfAbsent(client, seq);
        return acks.get(client);
    }

    private void ack(String client, String n) {
        if (client == null || n == null) return;
        acks.put(client, Math.max(acked(client), Long.parseLong(n)));
    }

    private JSONObject poll(String client) throws Exception {
        if (stopped) return new JSONObject().put("state", "paused");
        long acked = acked(client);
        for (JSONObject p : given) if (p.getLong("seq") > acked) return new JSONObject(p.toString());
        return advance();
    }

    /** Krok agenta: praca nad turą, potem część po części, między nimi „continuing”. */
    private JSONObject advance() throws Exception {
        if (current == null) {
            JSONObject t = queue.poll();
            if (t == null) return new JSONObject().put("state", "idle");
            current = new Work(t, ++turnNo);
            chars += t.optString("text").length();
            return new JSONObject().put("state", "working").put("queue", queue.size() + 1).put("phase", "tool");
        }
        if (current.next >= current.sentences.size()) {
            current = null;
            return advance();
        }
        if (current.next > 0 && !current.continuingSaid) {
            current.continuingSaid = true;
            return new JSONObject().put("state", "continuing");
        }
        current.continuingSaid = false;
        String s = current.sentences.get(current.next++);
        String text = current.turn.optString("text");
        JSONObject p = new JSONObject();
        p.put("state", "reply").put("seq", ++seq).put("conversation_id", conv).put("turn_no", current.turnNo)
                .put("msg_id", current.turn.optString("msg_id")).put("ts", iso(System.currentTimeMillis()))
                .put("channel", current.turn.optString("channel")).put("raw", text).put("recognized", text)
                .put("intent", "Polecenie: " + s)
                .put("answer", "Zrobione: " + s + " (" + s.split("\\s+").length + " słów)")
                .put("part_no", current.next).put("final", current.next == current.sentences.size());
        given.add(p);
        return new JSONObject(p.toString());
    }

    /** Zużycie rośnie z liczbą przetworzonych znaków. */
    private void usage(JSONObject out) throws Exception {
        long now = System.currentTimeMillis();
        out.put("ok", true)
                .put("five_hour_percent", Math.min(100.0, chars / 20.0))
                .put("seven_day_percent", Math.min(100.0, chars / 200.0))
                .put("five_hour_resets_at", iso(now + 5 * 3600_000L))
                .put("seven_day_resets_at", iso(now + 7 * 86400_000L))
                .put("context_percent", (int) Math.min(100, chars / 10));
    }

    private static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static Map<String, String> query(String q) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** Start z wiersza poleceń: --port --token --key --email --cwd --model [--logs]. */
    public static void main(String[] a) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i < a.length; i++) {
            if (a[i].equals("--logs")) o.put("logs", "1");
            else if (a[i].startsWith("--") && i + 1 < a.length) o.put(a[i].substring(2), a[++i]);
        }
        if (!o.containsKey("token") || !o.containsKey("key")) {
            System.err.println("użycie: --token TOKEN --key BASE64_32B [--port 8765] [--email E] [--cwd KATALOG] [--model KATALOG] [--logs]");
            System.exit(2);
        }
        Router r = new Router(Integer.parseInt(o.getOrDefault("port", "8765")), o.get("token"), o.get("key"),
                o.getOrDefault("email", "agent@localhost"), new File(o.getOrDefault("cwd", ".")).getCanonicalFile(),
                o.containsKey("model") ? new File(o.get("model")) : null);
        if (o.containsKey("logs")) r.askForLog();
        r.start();
        System.out.println("router zastępczy: http://127.0.0.1:" + r.port());
        Thread.currentThread().join();
    }
}
