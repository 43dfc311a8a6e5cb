package pl.zenmerel.agentvoice2;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Pieczętowanie kopert /v1/env: AES-256-GCM, losowy 12-bajtowy nonce, 128-bitowy znacznik.
 * AAD (u nas token) musi się zgadzać przy otwieraniu, inaczej open() rzuca wyjątek.
 */
public class Crypto {

    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RND = new SecureRandom();

    /** Wynik pieczętowania: nonce i szyfrogram ze znacznikiem na końcu. */
    static class SealResult {
        final byte[] nonce;
        final byte[] ciphertext;
        SealResult(byte[] nonce, byte[] ciphertext) { this.nonce = nonce; this.ciphertext = ciphertext; }
    }

    static SealResult seal(byte[] key, byte[] plain, byte[] aad) throws Exception {
        byte[] nonce = new byte[NONCE_BYTES];
        RND.nextBytes(nonce);
        return new SealResult(nonce, cipher(Cipher.ENCRYPT_MODE, key, nonce, aad).doFinal(plain));
    }

    static byte[] open(byte[] key, byte[] nonce, byte[] ct, byte[] aad) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, key, nonce, aad).doFinal(ct);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] nonce, byte[] aad) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        if (aad != null) c.updateAAD(aad);
        return c;
    }
}
