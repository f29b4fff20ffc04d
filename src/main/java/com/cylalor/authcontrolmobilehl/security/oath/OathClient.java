/*
 * Produces one-time codes from a text key. hotp runs HMAC-SHA1 over an 8-byte counter and
 * truncates the hash to a decimal code, and the two instance methods only choose the key, counter
 * and length. getCode feeds counters 0 to 99 with the given key. getStatus takes its key from
 * ProvisioningManager and derives the counter from the clock, so a provision code must be set
 * first.
 */
package com.cylalor.authcontrolmobilehl.security.oath;

import com.cylalor.authcontrolmobilehl.domain.configuration.ProvisioningManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OATH codes (HOTP, RFC 4226, and TOTP, RFC 6238, both HmacSHA1). The key is the text of the
 * provision code, used as its UTF-8 bytes.
 */
public class OathClient {

    private static final int CODE_COUNT = 100;
    private static final int CODE_DIGITS = 10;
    private static final int STATUS_DIGITS = 6;
    private static final long TIME_STEP_SECONDS = 60;

    /**
     * Get the security strings derived from a key: the HOTP values for counters 0 to 99, 10 digits
     * each, joined by ';'.
     * @param key the key text
     * @return the 100 security strings joined by ';'
     */
    public String getCode(String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        StringBuilder codes = new StringBuilder();
        // The ';' goes only before codes after the first, so the result holds 100 codes and 99
        // separators, with no trailing one.
        for (int counter = 0; counter < CODE_COUNT; counter++) {
            if (counter > 0) {
                codes.append(';');
            }
            codes.append(hotp(keyBytes, counter, CODE_DIGITS));
        }
        return codes.toString();
    }

    /**
     * Get the current 6-digit TOTP code of the provision code, with a 60-second step.
     * @return the current OATH code
     */
    public String getStatus() {
        byte[] keyBytes = ProvisioningManager.getProvisionCode().getBytes(StandardCharsets.UTF_8);
        // Whole minutes since the epoch: at 125000 ms, 125 / 60 gives counter 2, and every call
        // within that minute gets the same counter.
        long counter = System.currentTimeMillis() / 1000L / TIME_STEP_SECONDS;
        return hotp(keyBytes, counter, STATUS_DIGITS);
    }

    /**
     * HOTP value (RFC 4226) of a key and counter.
     * @param key the secret key bytes
     * @param counter the moving factor
     * @param digits the number of digits, 1 to 10
     * @return the code, zero-padded to the given number of digits
     */
    public static String hotp(byte[] key, long counter, int digits) {
        byte[] message = new byte[8];
        // Writes the counter big-endian, low byte last, and the unsigned shift keeps a negative
        // counter from refilling with sign bits. Counter 1 gives seven zero bytes, then 0x01.
        for (int i = 7; i >= 0; i--) {
            message[i] = (byte) counter;
            counter >>>= 8;
        }
        byte[] hash;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            hash = mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // Dynamic truncation: the low four bits of the last hash byte pick an offset of 0 to 15,
        // so the four bytes read end at index 18 at most, inside the 20-byte SHA-1 hash.
        int offset = hash[hash.length - 1] & 0x0f;
        // Masking the first byte with 0x7f drops the top bit, giving a non-negative 31-bit value
        // of at most 2147483647.
        long binary = ((hash[offset] & 0x7fL) << 24)
                | ((hash[offset + 1] & 0xffL) << 16)
                | ((hash[offset + 2] & 0xffL) << 8)
                | (hash[offset + 3] & 0xffL);
        long modulus = 1;
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        // With 10 digits the modulus 10^10 is above any 31-bit value, so the code is the whole
        // value. Padding then adds leading zeros, so 7081804 with 8 digits becomes 07081804.
        StringBuilder code = new StringBuilder(Long.toString(binary % modulus));
        while (code.length() < digits) {
            code.insert(0, '0');
        }
        return code.toString();
    }
}
