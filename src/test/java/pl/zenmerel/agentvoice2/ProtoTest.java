package pl.zenmerel.agentvoice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Proto i Models przeciw routerowi zastępczemu: koperty w obie strony, odmowy, pobranie modelu. */
public class ProtoTest extends Rig {

    @Test public void turaIJejOdpowiedzPrzechodzaZapieczetowane() {
        Proto p = new Proto(cfg);
        Proto.Res r = p.say("m1", "Zrób przegląd.", "text");
        assertTrue(r.ok());
        assertTrue(r.body.optBoolean("accepted"));
        assertEquals(List.of("Zrób przegląd."), router.turns);
        assertEquals("working", p.poll(0).body.optString("state"));
        Proto.Res odp = p.poll(0);
        assertEquals("reply", odp.body.optString("state"));
        assertEquals("Zrób przegląd.", odp.body.optString("recognized"));
        assertTrue(odp.body.optBoolean("final"));
        assertTrue(p.ack(odp.body.optLong("seq")).ok());
        assertEquals("idle", p.poll(0).body.optString("state"));
    }

    @Test public void bezTokenuAlboZeZlymKluczemNicNieWychodzi() {
        cfg.setToken("");
        Proto.Res r = new Proto(cfg).say("m1", "Zrób przegląd.", "text");
        assertEquals(0, r.code);
        assertTrue(r.error, r.error.startsWith("brak tokenu lub klucza"));
        cfg.setToken(TOKEN);
        cfg.setCryptoKeyB64("a2x1Y3o=");
        r = new Proto(cfg).say("m2", "Zrób przegląd.", "text");
        assertEquals(0, r.code);
        assertTrue(r.error, r.error.startsWith("brak tokenu lub klucza"));
        assertTrue(router.turns.isEmpty());
    }

    @Test public void routerOdmawiaZlegoTokenuIObcejKoperty() {
        cfg.setToken("inny");
        Proto.Res r = new Proto(cfg).ping();
        assertEquals(0, r.code);
        assertTrue(r.error, r.error.startsWith("HTTP 401"));
        cfg.setToken(TOKEN);
        cfg.setCryptoKeyB64("AQECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8=");
        r = new Proto(cfg).ping();
        assertEquals(0, r.code);
        assertTrue(r.error, r.error.startsWith("HTTP 400"));
    }

    @Test public void modelZRouteraJestObecnyAArchiwumBezAmNie() {
        final List<String> wynik = new ArrayList<>();
        Models.Progress cb = new Models.Progress() {
            @Override public void onProgress(long done, long total) { }
            @Override public void onDone(boolean ok, String msg) { wynik.add(ok + " " + msg); }
        };
        new File(model, "am").delete();
        Models.download(app, cfg, cb);
        assertEquals("false archiwum nie zawiera modelu", wynik.get(0));
        assertFalse(Models.present(app));
        new File(model, "am").mkdirs();
        Models.download(app, cfg, cb);
        assertEquals("true model pobrany", wynik.get(1));
        assertTrue(Models.present(app));
    }
}
