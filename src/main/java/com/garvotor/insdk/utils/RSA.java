/*
 * Keeps one lazily created instance, which parses the embedded X.509 public key once. It then
 * encrypts strings with RSA and PKCS#1 padding and returns the result as Base64 without line
 * breaks.
 */
package com.garvotor.insdk.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts device ids for the update server with its RSA public key. The result is Base64 text,
 * so it can travel in JSON; only the server holds the private key.
 */
public class RSA {

    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDmWrPB7bO2tduEji6VZEcVCLLLDIIOZ2RY"
            + "p4PNwUUtFkmqf8kXTMeMNVcuB9O8pSgVGH38RubR0Z08QP3fGFB31V+NlU1ZzJUERbjKQf12UONScRfIrkuU3K80P7in"
            + "FVZwoi1L8qkf8VS/YSSkfszXPSGhgl66bJGVElovbRpolQIDAQAB";

    /**
     * Created by the first getInstance call; that method is synchronized, so concurrent callers
     * share one instance.
     */
    private static RSA sInstance = null;

    /**
     * Stays null when key parsing fails; getEncryptChars then fails in cipher.init and returns
     * null.
     */
    private PublicKey mPublicKey;

    public static synchronized RSA getInstance() {
        if (sInstance == null) {
            sInstance = new RSA();
        }
        return sInstance;
    }

    private RSA() {
        try {
            mPublicKey = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null text, as on a device with neither IMEI nor MAC, is encrypted as an empty one. Returns
     * null only when encryption fails.
     */
    public String getEncryptChars(String text) {
        try {
            // A new Cipher per call, since Cipher objects hold state and are not meant to be
            // shared between threads.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
            // PKCS#1 padding limits the input to the key's size less 11 bytes; longer text throws,
            // and the catch below turns that into null.
            byte[] encrypted = cipher.doFinal((text == null ? "" : text).getBytes(Config.CHARSET));
            // NO_WRAP keeps the result on one line, so it fits in a single JSON string or form
            // value.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
