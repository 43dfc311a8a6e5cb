package pl.zenmerel.agentvoice2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import router.Router;

/** Wspólne zaplecze testów: router zastępczy w procesie i ustawienia, które do niego prowadzą. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.Glosnik.class)
public abstract class Rig {
    static final String TOKEN = "sekret-testowy";
    static final String KEY = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    Cfg cfg;
    Router router;
    File projekt, model;
    ServiceController<VoiceService> sc;
    VoiceService svc;

    @Before public void rig() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Start.Glosnik.sygnaly.clear();
        projekt = tmp.newFolder("projekt");
        model = tmp.newFolder("vosk-model-pl");
        new File(model, "am").mkdirs();
        new File(model, "conf").mkdirs();
        Files.write(new File(model, "README").toPath(), new byte[4096]);
        router = new Router(0, TOKEN, KEY, "ja@example.com", projekt, model);
        router.start();
        cfg = new Cfg(app);
        cfg.setHost("http://127.0.0.1:" + router.port());
        cfg.setToken(TOKEN);
        cfg.setCryptoKeyB64(KEY);
    }

    @After public void down() {
        if (sc != null) sc.destroy();
        router.stop();
    }

    VoiceService usluga() {
        sc = Start.usluga();
        svc = sc.get();
        return svc;
    }

    /** Pętla główna i udawany zegar idą naprzód, aż warunek się spełni. */
    static void czekaj(String co, BooleanSupplier warunek) throws InterruptedException {
        long koniec = System.currentTimeMillis() + 30_000;
        while (!warunek.getAsBoolean()) {
            if (System.currentTimeMillis() > koniec) fail("nie doczekano: " + co);
            idz(100);
            Thread.sleep(5);
        }
    }

    static void idz(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
