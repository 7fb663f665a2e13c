/*
 * Singleton that encrypts and decrypts whole files with AES under one key, derived once in the
 * private constructor by PBKDF2 from the class's secret and salt constants. encryptAndSaveFile
 * reads the input fully into memory, encrypts it via encodeFile and writes the result, logging any
 * failure. decryptAudioFile reverses this into a file in a given directory and throws on failure.
 * Both paths share the secretKey field, which stays null if derivation fails, so later calls then
 * fail at secretKey.getEncoded().
 */
package com.lanrodex.api.security;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Encrypter {
    private static final String TAG = "Encrypter";

    private static final String AUDIO_ENCRYPTION_SECRET_KEY = "YOUR_AUDIO_ENCRYPTION_SECRET_KEY";
    private static final String AUDIO_ENCRYPTION_SALT = "YOUR_AUDIO_ENCRYPTION_SALT";


    private static String algorithm = "AES";
    // Created by getInstance on its first call and reused afterwards.
    private static Encrypter instance = null;

    private SecretKey secretKey = null;

    private Encrypter() {
        try {
            // A file can only be decrypted with the secret, salt, iteration count and key length
            // in effect when it was encrypted, since each one changes the derived key.
            generateKey(AUDIO_ENCRYPTION_SECRET_KEY.toCharArray(), AUDIO_ENCRYPTION_SALT.getBytes());
        } catch (Exception e) {
            Log.e(TAG, "Unable to create secrete key", e);
        }
    }

    public static Encrypter getInstance() {
        if (instance == null) {
            instance = new Encrypter();
        }
        return instance;
    }

    private void generateKey(char[] secret, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Number of PBKDF2 hardening rounds to use. Larger values increase hardening
        final int iterations = 1000;
        // Generate a 256-bit key
        final int outputKeyLength = 256;

        // PBKDF2 with HMAC-SHA1 stretches the secret and salt into 256 bits, whose raw bytes
        // encodeFile and decryptAudioFile wrap as an AES key spec.
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(secret, salt, iterations, outputKeyLength);
        secretKey = secretKeyFactory.generateSecret(keySpec);
    }

    public void encryptAndSaveFile(File input, File output) {
        try {
            byte[] data = readFile(input);
            // Encoded before the output is opened, so a failure leaves no empty file behind.
            byte[] encodedData = encodeFile(data);
            BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(output));
            try {
                outputStream.write(encodedData);
                outputStream.flush();
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to encode " + input, e);
        }
    }

    public File decryptAudioFile(File encryptedFile, File toDir, String fileName) throws Exception {
        byte[] data = readFile(encryptedFile);

        byte[] rawKey = secretKey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, 0, rawKey.length, algorithm);
        // Only the algorithm name is given, so the provider's default mode and padding apply;
        // encodeFile asks for the cipher the same way, which keeps both directions compatible.
        Cipher cipher = Cipher.getInstance(algorithm);
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decryptedData = cipher.doFinal(data);

        File outputFile = new File(toDir, fileName);
        // The plaintext copy is removed when the JVM exits normally, not when the caller is done
        // with it; an existing file of that name is overwritten.
        outputFile.deleteOnExit();

        FileOutputStream outputStream = new FileOutputStream(outputFile);
        try {
            outputStream.write(decryptedData);
        } finally {
            outputStream.close();
        }
        return outputFile;
    }

    // Encrypts the whole array in one doFinal call with the shared key, so memory use grows with
    // file size.
    private byte[] encodeFile(byte[] data) throws Exception {
        byte[] rawKey = secretKey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(rawKey, 0, rawKey.length, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        byte[] iv = new byte[cipher.getBlockSize()];
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encryptedData = cipher.doFinal(data);
        return encryptedData;
    }

    private byte[] readFile(File file) throws IOException {
        // The buffer is sized from file.length(), so the file must fit in an int-length array. Open
        // and read errors are thrown to the caller.
        byte[] data = new byte[(int) file.length()];
        BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
        try {
            bufferedInputStream.read(data);
        } finally {
            bufferedInputStream.close();
        }
        return data;
    }
}
