// Stand-in for the host server: AES-GCM encryption with a key generated once per server home and kept in <server home>/conf/host-crypto.key.
package com.me.devicemanagement.framework.server.crypto;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every encryption type the callers name uses the same key; the text handed back is the Base64 of
 * a random 12-byte IV followed by the cipher text.
 */
public class CryptoAPI {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public String encrypt(String plainText, int encryptionType) {
        if (plainText == null) {
            return null;
        }
        try {
            return encryptText(plainText);
        } catch (Exception e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    /** The plain text of a value this server encrypted; IllegalArgumentException for anything else. */
    public String decrypt(String encryptedText, int encryptionType) {
        if (encryptedText == null) {
            return null;
        }
        try {
            return decryptText(encryptedText);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a value this server encrypted", e);
        }
    }

    private String encryptText(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    private String decryptText(String encryptedText) throws Exception {
        byte[] data = Base64.getDecoder().decode(encryptedText.trim());
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Not a value this server encrypted");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws Exception {
        File keyFile = new File(new File(HostSettings.serverHome(), "conf"), "host-crypto.key");
        String path = keyFile.getAbsolutePath();
        SecretKey key = KEYS.get(path);
        if (key != null) {
            return key;
        }
        synchronized (CryptoAPI.class) {
            key = KEYS.get(path);
            if (key == null) {
                if (keyFile.isFile()) {
                    key = new SecretKeySpec(Base64.getDecoder().decode(new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim()), "AES");
                } else {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    key = generator.generateKey();
                    keyFile.getParentFile().mkdirs();
                    Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
                }
                KEYS.put(path, key);
            }
            return key;
        }
    }
}
