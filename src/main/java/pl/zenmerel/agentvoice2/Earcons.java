package pl.zenmerel.agentvoice2;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Random;

/**
 * Krótkie sygnały dźwiękowe i szum w tle, generowane kodem (sinus i szum).
 */
public class Earcons {

    /**
     * Mono 16-bit PCM, so 1 ms is 16 samples and 32 bytes.
     */
    private static final int RATE = 16000;
    private static final float GAIN = 0.35f;

    /** głośność szumu w tle */
    private static final float NOISE_GAIN = 0.10f;
    private volatile AudioTrack noise;
    /**
     * Volatile because the noise thread polls it while other threads set and clear it. A noise
     * thread plays only while its own track is the current one, so a new kind ends the old thread.
     */
    private volatile boolean noiseOn = false;
    /** rodzaj szumu: wait — szum, tool — tykanie, send — pikanie */
    private volatile String noiseKind = "wait";

    void ready() {
        tones(new int[]{660, 990}, new int[]{70, 110});
    }

    /** pauza — dwa tony W DÓŁ */
    void paused() {
        tones(new int[]{880, 520}, new int[]{90, 140});
    }

    /** koniec pauzy — dwa tony W GÓRĘ, ten sam kształt co pauza */
    void resumed() {
        tones(new int[]{520, 880}, new int[]{90, 140});
    }

    /** nadal pauza — krótko i ciszej */
    void stillPaused() {
        tone(700, 45, 0.105f);
    }

    void waiting() {
        tone(820, 60, GAIN);
    }

    void tap() { tone(1200, 35, 0.245f); }

    void stopped() {
        tones(new int[]{600, 400}, new int[]{80, 150});
    }

    /** komenda — dwa tony w górę, głośniej niż reszta */
    void command() {
        tones(new int[]{1180, 1560}, new int[]{170, 300}, 0.49f);
    }

    /** przyszła odpowiedź */
    void incoming() {
        tone(1320, 90, GAIN);
    }

    void finished() {
        tones(new int[]{990, 660, 990}, new int[]{80, 80, 130});
    }

    void error() {
        tones(new int[]{300, 220}, new int[]{160, 260});
    }

    /**
     * Brak połączenia z serwerem — trzy piknięcia przedzielone ciszą.
     */
    void offline() {
        tones(new int[]{1000, 0, 1000, 0, 1000},
                new int[]{110, 70, 110, 70, 110});
    }

    /**
     * Szum w tle danego rodzaju, aż do noiseStop(). Ten sam rodzaj
     * przy już grającym szumie nic nie zmienia.
     */
    void noiseStart(String kind) {
        if (noiseOn && kind.equals(noiseKind)) return;
        // The old track is stopped and released before the new thread is started.
        if (noiseOn) noiseStop();
        noiseKind = kind;
        noiseOn = true;
        new Thread(new Runnable() {
            public void run() {
                if ("tool".equals(kind)) runToolNoise();
                else if ("send".equals(kind)) runSendNoise();
                else runNoise();
            }
        }, "earcon-noise").start();
    }

    /** tykanie w nierównym rytmie: krótkie kliki szumu przedzielone ciszą */
    private void runToolNoise() {
        int minBytes = AudioTrack.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code on failure. The fallback of RATE bytes is
        // 0.5 s of audio.
        if (minBytes <= 0) minBytes = RATE;
        AudioTrack t = build(minBytes * 2, AudioTrack.MODE_STREAM);
        if (t == null) { noiseOn = false; return; }
        noise = t;
        t.play();

        Random rnd = new Random();
        while (noiseOn && noise == t) {
            // klik: krótki wybuch szumu z wykładniczym zanikiem
            int clickMs = 10 + rnd.nextInt(10);
            int n = clickMs * RATE / 1000;
            short[] click = new short[n];
            for (int i = 0; i < n; i++) {
                double env = Math.exp(-i / 80.0);   // ZANIKA W ~5 ms — tik, nie buczenie
                double v = rnd.nextDouble() * 2 - 1;
                // Peak amplitude is GAIN*0.5, i.e. 0.175 of full scale.
                click[i] = (short) (v * env * GAIN * 0.5 * Short.MAX_VALUE);
            }
            try { t.write(click, 0, click.length); } catch (Exception e) { break; }
            // Checked between click and gap, so a stop is not delayed by a gap of up to 224 ms.
            if (!noiseOn) break;
            // CISZA między klikami, nierównomierna
            int gapMs = 55 + rnd.nextInt(170);
            short[] gap = new short[gapMs * RATE / 1000];
            try { t.write(gap, 0, gap.length); } catch (Exception e) { break; }
        }
        // noiseStop() may already have stopped or released this track, which throws
        // IllegalStateException here.
        try { t.stop(); t.release(); } catch (IllegalStateException ignored) {}
    }

    /** pikanie: krótkie piknięcia 400 Hz przedzielone ciszą 140 ms */
    private void runSendNoise() {
        int minBytes = AudioTrack.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBytes <= 0) minBytes = RATE;
        AudioTrack t = build(minBytes * 2, AudioTrack.MODE_STREAM);
        if (t == null) { noiseOn = false; return; }
        noise = t;
        t.play();

        // krótki sinus 400 Hz z wykładniczym wygaszaniem
        int pipMs = 18;
        // 18 ms gives 288 samples. The envelope constant of 96 samples is a 6 ms decay, so one pip
        // plus gap repeats every 158 ms.
        int pipN = pipMs * RATE / 1000;
        short[] pip = new short[pipN];
        for (int i = 0; i < pipN; i++) {
            double env = Math.exp(-i / 96.0);
            double v = Math.sin(2 * Math.PI * 400 * i / RATE);
            pip[i] = (short) (v * env * GAIN * 0.4 * Short.MAX_VALUE);
        }
        // cisza między piknięciami
        int gapN = 140 * RATE / 1000;
        short[] gap = new short[gapN];

        while (noiseOn && noise == t) {
            try {
                t.write(pip, 0, pip.length);
                if (!noiseOn) break;
                t.write(gap, 0, gap.length);
            } catch (Exception e) { break; }
        }
        try { t.stop(); t.release(); } catch (IllegalStateException ignored) {}
    }

    void noiseStop() {
        noiseOn = false;
        AudioTrack t = noise; noise = null;
        if (t != null) {
            try { t.stop(); t.release(); } catch (IllegalStateException ignored) {}
        }
    }

    boolean noiseRunning() { return noiseOn; }

    private void runNoise() {
        int minBytes = AudioTrack.getMinBufferSize(RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minBytes <= 0) minBytes = RATE;
        AudioTrack t = build(minBytes * 2, AudioTrack.MODE_STREAM);
        if (t == null) { noiseOn = false; return; }
        noise = t;
        t.play();

        // biały szum przez filtr dolnoprzepustowy, z powolnym falowaniem głośności
        short[] buf = new short[1024];
        Random rnd = new Random();
        double lp = 0;
        // A one-pole low-pass: lp moves 6% toward each new random sample, which dulls the hiss.
        double k = 0.06, sweep = 0;   // k - współczynnik filtra
        while (noiseOn && noise == t) {
            for (int i = 0; i < buf.length; i++) {
                double w = rnd.nextDouble() * 2 - 1;
                lp += (w - lp) * k;                    // dolnoprzepustowy
                // Per sample, so one full swell takes 2π/0.00012 ≈ 52360 samples, about 3.3 s at
                // 16 kHz.
                sweep += 0.00012;                      // powolne falowanie głośności
                // The envelope stays between 0.5 and 1.0, so the noise never fully fades.
                double e = 0.75 + 0.25 * Math.sin(sweep);
                buf[i] = (short) (lp * e * NOISE_GAIN * 4.0 * Short.MAX_VALUE);
            }
            try { t.write(buf, 0, buf.length); } catch (Exception e) { break; }
        }
        try { t.stop(); t.release(); } catch (IllegalStateException ignored) {}
    }

    // --- kształty sygnałów -------------------------------------------------

    private void tone(int hz, int ms, float gain) {
        tones(new int[]{hz}, new int[]{ms}, gain);
    }

    private void tones(int[] hz, int[] ms) {
        tones(hz, ms, GAIN);
    }

    /**
     * Each call gets its own thread and track, so overlapping calls play at the same time.
     */
    private void tones(final int[] hz, final int[] ms, final float gain) {
        new Thread(new Runnable() {
            public void run() {
                int total = 0;
                // Example: ready() gives 70+110 ms, i.e. 1120+1760 = 2880 samples.
                for (int m : ms) total += m * RATE / 1000;
                short[] pcm = new short[total];
                int at = 0;
                for (int seg = 0; seg < hz.length; seg++) {
                    int n = ms[seg] * RATE / 1000;
                    for (int i = 0; i < n; i++, at++) {
                        // hz ≤ 0 marks a silent segment, as used by offline().
                        if (hz[seg] <= 0) {
                            pcm[at] = 0;   // cisza między sylabami
                            continue;
                        }
                        // krótkie narastanie/wygaszanie, bo kliki są obrzydliwe
                        double env = Math.min(1, Math.min(i, n - i) / 128.0);
                        double v = Math.sin(2 * Math.PI * hz[seg] * i / RATE);
                        pcm[at] = (short) (v * env * gain * Short.MAX_VALUE);
                    }
                }
                play(pcm);
            }
        }, "earcon").start();
    }

    private void play(short[] pcm) {
        // Two bytes per 16-bit sample.
        AudioTrack t = build(pcm.length * 2, AudioTrack.MODE_STATIC);
        if (t == null) return;
        try {
            // write PRZED play: w MODE_STATIC dane muszą być w buforze przed play
            t.write(pcm, 0, pcm.length);
            t.play();
            // Waits for the playback length plus 60 ms before release, e.g. 2880 samples → 180 +
            // 60 = 240 ms. Releasing earlier cuts the tone.
            Thread.sleep(pcm.length * 1000L / RATE + 60);
        } catch (Exception ignored) {
        } finally {
            try { t.stop(); t.release(); } catch (IllegalStateException ignored) {}
        }
    }

    private AudioTrack build(int bytes, int mode) {
        try {
            return new AudioTrack(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build(),
                    Math.max(bytes, 512), mode, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (Exception e) {
            // null means no sound. Every caller checks for it and skips playback.
            return null;
        }
    }

    void shutdown() { noiseStop(); }
}
