package pl.zenmerel.agentvoice2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Pobieranie i sprawdzanie modelu Voska.
 */
public class Models {

    /** katalog modelu w zewnętrznym katalogu plików aplikacji */
    private static final String DIR = "vosk-pl";

    /**
     * The older "model" subdirectory is used only when it is complete and the base directory is
     * not.
     */
    static File dir(Context ctx) {
        File base = new File(ctx.getExternalFilesDir(null), DIR);
        File stary = new File(base, "model");   // co robiła poprzednia wersja
        if (complete(stary) && !complete(base)) return stary;
        return base;
    }

    /** model kompletny: są katalogi am i conf */
    private static boolean complete(File d) {
        return d.isDirectory()
                && new File(d, "am").isDirectory()
                && new File(d, "conf").isDirectory();
    }

    static boolean present(Context ctx) {
        return complete(dir(ctx));
    }

    /** do diagnozy w ustawieniach, co tam mamy */
    static String info(Context ctx) {
        File d = dir(ctx);
        if (!present(ctx)) return "brak modelu — pobierz w ustawieniach";
        return "model: " + d.getAbsolutePath();
    }

    // --- pobieranie --------------------------------------------------------

    /** postęp: ile pobrano z ilu; total <= 0, gdy serwer nie podał rozmiaru */
    interface Progress {
        void onProgress(long done, long total);

        void onDone(boolean ok, String msg);
    }

    /**
     * Pobiera model z agenta i rozpakowuje. Woła blokująco — wywołuj z wątku.
     *
     * Idzie do ".tmp" i dopiero sukces przenosi na miejsce.
     */
    static void download(Context ctx, Cfg cfg, Progress cb) {
        File docelowy = new File(ctx.getExternalFilesDir(null), DIR);
        // A sibling of the target directory, so renameTo stays on the same storage.
        File tmp = new File(docelowy.getParentFile(), DIR + ".tmp");
        HttpURLConnection con = null;
        ZipInputStream zip = null;
        try {
            rmdir(tmp);
            if (!tmp.mkdirs()) {
                cb.onDone(false, "nie mogę utworzyć katalogu na model");
                return;
            }
            con = (HttpURLConnection) new URL(cfg.host() + "/v1/model").openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(60000);
            con.setRequestProperty("X-Api-Token", cfg.token());
            if (con.getResponseCode() != 200) {
                cb.onDone(false, "serwer: HTTP " + con.getResponseCode());
                return;
            }
            // -1 when the server sends no length. Progress counts the bytes read from the response,
            // as total does.
            long total = con.getContentLength();
            final long[] pobrane = {0};
            zip = new ZipInputStream(new FilterInputStream(con.getInputStream()) {
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) pobrane[0] += n;
                    return n;
                }
            });
            byte[] buf = new byte[64 * 1024];
            // The trailing separator keeps names such as "vosk-pl.tmpX" from passing the prefix
            // check.
            String tmpRoot = tmp.getCanonicalPath() + File.separator;
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                // pierwszy składnik ścieżki to katalog nadrzędny archiwum — obcinamy go
                String sciezka = strip(e.getName());
                if (sciezka.isEmpty()) continue;
                File plik = new File(tmp, sciezka);
                // wpisy wychodzące poza katalog tymczasowy pomijamy
                if (!plik.getCanonicalPath().startsWith(tmpRoot)) continue;
                if (e.isDirectory()) {
                    plik.mkdirs();
                    continue;
                }
                if (plik.getParentFile() != null) plik.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(plik)) {
                    int n;
                    while ((n = zip.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        cb.onProgress(pobrane[0], total);
                    }
                }
                zip.closeEntry();
            }
            zip.close();
            // The same check as present(): am and conf.
            if (!complete(tmp)) {
                rmdir(tmp);
                cb.onDone(false, "archiwum nie zawiera modelu");
                return;
            }
            // The old model is deleted first. If the rename then fails, no model is left in place.
            rmdir(docelowy);                       // usunięcie starego modelu
            if (!tmp.renameTo(docelowy)) {
                rmdir(tmp);
                cb.onDone(false, "nie mogę przenieść modelu na miejsce");
                return;
            }
            cb.onDone(true, "model pobrany");
        } catch (Exception e) {
            Log.e(Audio.TAG, "model: pobieranie nieudane", e);
            rmdir(tmp);
            cb.onDone(false, "pobieranie nieudane: " + e.getMessage());
        } finally {
            if (zip != null) try { zip.close(); } catch (IOException ignored) {}
            if (con != null) con.disconnect();
        }
    }

    private static String strip(String name) {
        String n = name.replace('\\', '/');
        int i = n.indexOf('/');
        if (i >= 0) return n.substring(i + 1);
        return ""; // wpis bez katalogu nadrzędnego jest pomijany
    }

    /**
     * Recursive. Missing or null paths do nothing, and failed deletes are ignored.
     */
    private static void rmdir(File f) {
        if (f == null || !f.exists()) return;
        File[] sub = f.listFiles();
        if (sub != null) for (File x : sub) rmdir(x);
        f.delete();
    }
}
