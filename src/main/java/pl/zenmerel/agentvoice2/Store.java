/*
 * Keeps the app's persistent state in one SQLite database with four tables: two send queues, a
 * turns table keyed by (conv, turn_no), and a capped event log. Both queues follow the same cycle:
 * a queue method inserts a row once per msg_id, a pending method lists unsent rows oldest first, a
 * bump method counts retries, a mark method flags delivery, and a purge method later deletes
 * delivered rows older than a day. Turns are upserted whole by put or merged part by part by
 * putPart, and they are read back through one(), which maps a single row to a Turn. Every method
 * gets its database from the helper and closes its cursor before returning.
 */
package pl.zenmerel.agentvoice2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Trwałe zaplecze w SQLite: outbox, control_outbox, kokpit turns i dziennik log. */
public class Store extends SQLiteOpenHelper {

    private static final String DB = "agent_voice.db";
    /**
     * Raising this runs onUpgrade, which only adds tables that are missing and never alters
     * columns of an existing table.
     */
    private static final int VER = 3;

    Store(Context ctx) { super(ctx, DB, null, VER); }

    /**
     * Runs only on a fresh database; outbox and turns are created here without IF NOT EXISTS,
     * while log and control_outbox use helpers shared with onUpgrade.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE outbox (msg_id TEXT PRIMARY KEY,text TEXT NOT NULL,"
                + "channel TEXT NOT NULL,ts INTEGER NOT NULL,sent INTEGER NOT NULL DEFAULT 0,"
                + "attempts INTEGER NOT NULL DEFAULT 0)");
        createControlOutbox(db);
        db.execSQL("CREATE TABLE turns (conv INTEGER NOT NULL,turn_no INTEGER NOT NULL,"
                + "msg_id TEXT,ts TEXT,state TEXT,channel TEXT,raw TEXT,recognized TEXT,"
                + "intent TEXT,answer TEXT,spoken INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (conv, turn_no))");
        createLog(db);
    }

    private void createLog(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS log (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "ts INTEGER NOT NULL,tag TEXT NOT NULL,msg TEXT)");
    }

    /** Kolejka poleceń sterowania czekających na wysłanie i potwierdzenie. */
    private void createControlOutbox(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS control_outbox (msg_id TEXT PRIMARY KEY,"
                + "type TEXT NOT NULL,payload TEXT NOT NULL,ts INTEGER NOT NULL,"
                + "sent INTEGER NOT NULL DEFAULT 0,attempts INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * Ignores oldV and newV because every statement is IF NOT EXISTS, so a database at any older
     * version gains the missing tables and keeps its data; the turns schema here must be kept
     * identical to the one in onCreate.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        db.execSQL("CREATE TABLE IF NOT EXISTS turns (conv INTEGER NOT NULL, turn_no INTEGER NOT NULL, "
                + "msg_id TEXT,ts TEXT, state TEXT, channel TEXT, raw TEXT, recognized TEXT,"
                + "intent TEXT, answer TEXT, spoken INTEGER NOT NULL DEFAULT 0,"
                + "PRIMARY KEY (conv, turn_no))");
        createLog(db);
        createControlOutbox(db);
    }

    // ─── log ──────────────────────────────────────────────────────────────

    static class Event { long id; long ts; String tag; String msg; }
    /**
     * The log is kept near the last 2000 rows, but it can grow past that between trims.
     */
    private static final int LOG_MAX = 2000;

    /**
     * Any failure is swallowed, so logging never throws into the caller; the insert and the trim
     * are separate statements, not one transaction.
     */
    void log(String tag, String msg) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("ts", System.currentTimeMillis());
            v.put("tag", tag);
            v.put("msg", msg);
            db.insert("log", null, v);
            // przycinanie średnio co 32. wpis (wg zegara) do ostatnich LOG_MAX wpisów
            if ((System.currentTimeMillis() & 31) == 0) {
                // With max(id) = 5000 this deletes ids up to 3000 and keeps 3001..5000; with fewer
                // than 2000 rows the bound is negative and nothing is deleted.
                db.execSQL("DELETE FROM log WHERE id <= (SELECT max(id) - ? FROM log)", new Object[]{LOG_MAX});
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads incrementally: the caller passes the last id it has seen and gets up to limit newer
     * events in id order, so a trim between calls can leave a gap in the ids.
     */
    List<Event> logSince(long afterId, int limit) {
        List<Event> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, ts, tag, msg FROM log WHERE id > ? ORDER BY id LIMIT ?",
                new String[]{String.valueOf(afterId), String.valueOf(limit)});
        while (c.moveToNext()) {
            Event e = new Event();
            e.id = c.getLong(0); e.ts = c.getLong(1); e.tag = c.getString(2); e.msg = c.getString(3);
            out.add(e);
        }
        c.close();
        return out;
    }

    // ─── outbox: kolejka + dosyłka ────────────────────────────────────────

    static class Pending { String msgId; String text; String channel; int attempts; }

    /**
     * CONFLICT_IGNORE makes re-queuing an existing msg_id a no-op, so the first text, ts, sent
     * flag and attempt count survive a retransmission.
     */
    void queue(String msgId, String text, String channel) {
        ContentValues v = new ContentValues();
        v.put("msg_id", msgId);
        v.put("text", text);
        v.put("channel", channel);
        v.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("outbox", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Ordered by queue time in milliseconds, so the oldest unsent message comes first.
     */
    List<Pending> pending() {
        List<Pending> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT msg_id, text, channel, attempts FROM outbox WHERE sent=0 ORDER BY ts", null);
        while (c.moveToNext()) {
            Pending p = new Pending();
            p.msgId = c.getString(0);
            p.text = c.getString(1);
            p.channel = c.getString(2);
            p.attempts = c.getInt(3);
            out.add(p);
        }
        c.close();
        return out;
    }

    void markSent(String msgId) {
        getWritableDatabase().execSQL("UPDATE outbox SET sent=1 WHERE msg_id=?", new Object[]{msgId});
    }

    /**
     * Increments and then reads the count back in two separate statements and returns the new
     * count, for example 3 after the third call; an unknown msg_id updates nothing and returns 0.
     */
    int bumpAttempt(String msgId) {
        getWritableDatabase().execSQL("UPDATE outbox SET attempts=attempts+1 WHERE msg_id=?", new Object[]{msgId});
        Cursor c = getReadableDatabase().rawQuery("SELECT attempts FROM outbox WHERE msg_id=?",
                new String[]{msgId});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /**
     * Deletes only rows already marked sent whose queue time is more than 86,400,000 ms (24 h)
     * old; unsent rows are never purged, and errors are swallowed.
     */
    void purgeSent() {
        try {
            getWritableDatabase().execSQL("DELETE FROM outbox WHERE sent=1 AND ts < ?",
                    new Object[]{System.currentTimeMillis() - 24L * 60 * 60 * 1000});
        } catch (Exception ignored) {}
    }

    int pendingCount() {
        // COUNT(*) always yields exactly one row, so moveToFirst needs no check here.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM outbox WHERE sent=0", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    // ─── control_outbox: kolejka poleceń sterowania ───────────────────────

    static class PendingControl { String msgId; String type; String payload; int attempts; }

    /**
     * Same insert-once rule as queue: a repeated msg_id keeps the stored type, payload and
     * counters.
     */
    void queueControl(String msgId, String type, String payload) {
        ContentValues v = new ContentValues();
        v.put("msg_id", msgId);
        v.put("type", type);
        v.put("payload", payload);
        v.put("ts", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict("control_outbox", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    List<PendingControl> pendingControl() {
        List<PendingControl> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT msg_id, type, payload, attempts FROM control_outbox WHERE sent=0 ORDER BY ts", null);
        while (c.moveToNext()) {
            PendingControl p = new PendingControl();
            p.msgId = c.getString(0);
            p.type = c.getString(1);
            p.payload = c.getString(2);
            p.attempts = c.getInt(3);
            out.add(p);
        }
        c.close();
        return out;
    }

    void markControlSent(String msgId) {
        getWritableDatabase().execSQL("UPDATE control_outbox SET sent=1 WHERE msg_id=?", new Object[]{msgId});
    }

    /**
     * Returns the new attempt count, or 0 when msg_id is not in control_outbox.
     */
    int bumpControlAttempt(String msgId) {
        getWritableDatabase().execSQL("UPDATE control_outbox SET attempts=attempts+1 WHERE msg_id=?",
                new Object[]{msgId});
        Cursor c = getReadableDatabase().rawQuery("SELECT attempts FROM control_outbox WHERE msg_id=?",
                new String[]{msgId});
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();
        return n;
    }

    /**
     * Same 24-hour rule as purgeSent, measured from queue time and not from send time.
     */
    void purgeControlSent() {
        try {
            getWritableDatabase().execSQL("DELETE FROM control_outbox WHERE sent=1 AND ts < ?",
                    new Object[]{System.currentTimeMillis() - 24L * 60 * 60 * 1000});
        } catch (Exception ignored) {}
    }

    int controlPendingCount() {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM control_outbox WHERE sent=0", null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    // ─── turns: kokpit ────────────────────────────────────────────────────

    static class Turn {
        /**
         * Here ts is text, unlike the millisecond integers in the queues; partNo and finalPart are
         * not stored columns, so put ignores them and one() leaves them at their defaults.
         */
        int conv; int turnNo; String msgId; String ts; String state; String channel;
        String raw; String recognized; String intent; String answer; boolean spoken;
        // partNo/finalPart — numer części odpowiedzi w tej samej turze;
        // finalPart=true dla ostatniej części (domyślnie true).
        int partNo = 1; boolean finalPart = true;

        /**
         * Joins intent and answer with one newline and skips any part that is null or empty;
         * intent "A" with answer "B" gives "A\nB", and both empty give "".
         */
        String toSpeak() {
            StringBuilder s = new StringBuilder();
            if (intent != null && !intent.isEmpty()) s.append(intent);
            if (answer != null && !answer.isEmpty()) {
                if (s.length() > 0) s.append('\n');
                s.append(answer);
            }
            return s.toString();
        }
    }

    /** UPSERT po (conv, turn_no) — retransmisja zastępuje, nie dubluje. */
    void put(Turn t) {
        ContentValues v = new ContentValues();
        v.put("conv", t.conv);
        v.put("turn_no", t.turnNo);
        v.put("msg_id", t.msgId);
        v.put("ts", t.ts);
        v.put("state", t.state);
        v.put("channel", t.channel);
        v.put("raw", t.raw);
        v.put("recognized", t.recognized);
        v.put("intent", t.intent);
        v.put("answer", t.answer);
        // spoken is not among the values, so a replaced row takes the column default 0 and loses
        // any earlier markSpoken.
        getWritableDatabase().insertWithOnConflict("turns", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Zapis części odpowiedzi: kolejne części tej samej tury dopisują swój
     *  intent i answer do zapisanej odpowiedzi zamiast ją zastępować. Pierwsza
     *  część (partNo<=1) albo brak zapisanej tury — czysty zapis (put). */
    void putPart(Turn t) {
        if (t.partNo <= 1) { put(t); return; }
        // The read and the following write are separate statements, not one transaction.
        Turn had = at(t.conv, t.turnNo);
        if (had == null) { put(t); return; }
        Turn merged = new Turn();
        merged.conv = t.conv;
        merged.turnNo = t.turnNo;
        merged.msgId = t.msgId;
        merged.ts = t.ts;
        merged.state = t.state;
        // channel, raw and recognized come from the stored row, while msgId, ts and state come
        // from the incoming part.
        merged.channel = had.channel;
        merged.raw = had.raw;
        merged.partNo = t.partNo;
        merged.finalPart = t.finalPart;
        // intent zostaje z zapisu; answer dostaje intent+answer bieżącej
        // części jako jedną porcję.
        merged.recognized = had.recognized;
        merged.intent = had.intent;
        // With stored answer "A" and a part with intent "I2" and answer "B2", the result is
        // "A\n\nI2\n\nB2", and the stored intent is left as it was.
        merged.answer = join(had.answer, join(t.intent, t.answer));
        put(merged);
    }

    /**
     * Never returns null: both arguments null gives "", and a non-empty pair is joined with a
     * blank line.
     */
    private static String join(String a, String b) {
        if (a == null || a.isEmpty()) return b == null ? "" : b;
        if (b == null || b.isEmpty()) return a;
        return a + "\n\n" + b;
    }

    /**
     * Does nothing when no such turn exists; a later put on the same key clears the flag again.
     */
    void markSpoken(int conv, int turnNo) {
        getWritableDatabase().execSQL(
                "UPDATE turns SET spoken=1 WHERE conv=? AND turn_no=?", new Object[]{conv, turnNo});
    }

    Turn at(int conv, int turnNo) {
        return one("SELECT * FROM turns WHERE conv=? AND turn_no=?",
                new String[]{String.valueOf(conv), String.valueOf(turnNo)});
    }

    /**
     * Returns null when conv has no turns.
     */
    Turn last(int conv) {
        return one("SELECT * FROM turns WHERE conv=? ORDER BY turn_no DESC LIMIT 1",
                new String[]{String.valueOf(conv)});
    }

    /**
     * Picks the highest conv and, within it, the highest turn; returns null only on an empty
     * table.
     */
    Turn lastAny() {
        return one("SELECT * FROM turns ORDER BY conv DESC, turn_no DESC LIMIT 1", new String[]{});
    }

    /** Najbliższa zapisana tura po danym numerze w zadanym kierunku. */
    Turn neighbour(int conv, int turnNo, boolean forward) {
        // Skips gaps in the numbering: with turns 1, 2 and 5, going forward from 2 gives 5 and
        // going back from 5 gives 2; past either end the result is null.
        String sql = forward
                ? "SELECT * FROM turns WHERE conv=? AND turn_no>? ORDER BY turn_no LIMIT 1"
                : "SELECT * FROM turns WHERE conv=? AND turn_no<? ORDER BY turn_no DESC LIMIT 1";
        return one(sql, new String[]{String.valueOf(conv), String.valueOf(turnNo)});
    }

    int maxTurn(int conv) {
        // COALESCE turns the NULL that MAX gives for a conv with no rows into 0.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(MAX(turn_no), 0) FROM turns WHERE conv=?",
                new String[]{String.valueOf(conv)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    boolean hasMsg(String msgId) {
        // A null msg_id returns false before any query is run.
        if (msgId == null) return false;
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM turns WHERE msg_id=? LIMIT 1", new String[]{msgId});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    int countTurns(int conv) {
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM turns WHERE conv=?", new String[]{String.valueOf(conv)});
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Maps only the first row and returns null when there is none; columns are looked up by name,
     * so the SELECT * column order does not matter.
     */
    private Turn one(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        Turn t = null;
        if (c.moveToFirst()) {
            t = new Turn();
            t.conv = c.getInt(c.getColumnIndexOrThrow("conv"));
            t.turnNo = c.getInt(c.getColumnIndexOrThrow("turn_no"));
            t.msgId = c.getString(c.getColumnIndexOrThrow("msg_id"));
            t.ts = c.getString(c.getColumnIndexOrThrow("ts"));
            t.state = c.getString(c.getColumnIndexOrThrow("state"));
            t.channel = c.getString(c.getColumnIndexOrThrow("channel"));
            t.raw = c.getString(c.getColumnIndexOrThrow("raw"));
            t.recognized = c.getString(c.getColumnIndexOrThrow("recognized"));
            t.intent = c.getString(c.getColumnIndexOrThrow("intent"));
            t.answer = c.getString(c.getColumnIndexOrThrow("answer"));
            t.spoken = c.getInt(c.getColumnIndexOrThrow("spoken")) == 1;
        }
        c.close();
        return t;
    }
}
