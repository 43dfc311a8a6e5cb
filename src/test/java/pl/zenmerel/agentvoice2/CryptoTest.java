package pl.zenmerel.agentvoice2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoTest {
    private final byte[] key = new byte[32];
    private final byte[] aad = "token".getBytes(StandardCharsets.UTF_8);
    private final byte[] plain = "{\"path\":\"/v1/ping\"}".getBytes(StandardCharsets.UTF_8);

    @Test public void otwieraToCoZapieczetowal() throws Exception {
        Crypto.SealResult s = Crypto.seal(key, plain, aad);
        assertEquals(12, s.nonce.length);
        assertEquals(plain.length + 16, s.ciphertext.length);
        assertArrayEquals(plain, Crypto.open(key, s.nonce, s.ciphertext, aad));
    }

    @Test public void odrzucaZmienionyBajtIInneAad() throws Exception {
        Crypto.SealResult s = Crypto.seal(key, plain, aad);
        byte[] zmieniony = s.ciphertext.clone();
        zmieniony[3] ^= 1;
        odrzuca(s.nonce, zmieniony, aad);
        odrzuca(s.nonce, s.ciphertext, "inny".getBytes(StandardCharsets.UTF_8));
    }

    private void odrzuca(byte[] nonce, byte[] ct, byte[] a) {
        try {
            Crypto.open(key, nonce, ct, a);
            fail("otwarte mimo zmiany");
        } catch (Exception expected) { }
    }
}
