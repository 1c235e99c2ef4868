package com.melmedor.app;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class Crypto {
    /**
     * Output is Base64 of a 12-byte IV followed by the ciphertext with its 16-byte tag. init picks
     * a fresh IV on each call.
     */
    public static String seal(String plain, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] output = new byte[12 + encrypted.length];
        System.arraycopy(cipher.getIV(), 0, output, 0, 12);
        System.arraycopy(encrypted, 0, output, 12, encrypted.length);
        return Base64.getEncoder().encodeToString(output);
    }

    public static String open(String encoded, SecretKey key) throws Exception {
        byte[] input = Base64.getDecoder().decode(encoded);
        // 28 is the 12-byte IV plus the 16-byte tag, which is the exact size for an empty text.
        if (input.length < 28) throw new IllegalArgumentException("Data terenkripsi tidak valid");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal throws if the data was changed or the key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Arrays.copyOfRange(input, 0, 12)));
        return new String(cipher.doFinal(Arrays.copyOfRange(input, 12, input.length)), StandardCharsets.UTF_8);
    }
}
