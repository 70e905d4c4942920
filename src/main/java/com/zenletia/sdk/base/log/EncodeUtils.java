/*
 * Static encoding helpers: an MD5 hex digest, conversion of a packed int to dotted IPv4 text, JSON
 * serialisation through a shared Gson, and decoding of character-substituted Base64 strings.
 * decode depends on getKeyMap, which builds a character substitution table once from two key
 * strings in SdkConstants. That table is then cached in a static field for later calls.
 */
package com.zenletia.sdk.base.log;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.zenletia.internal.sdk.base.SdkConstants;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class EncodeUtils {
    /**
     * Created by the first toJson call and reused afterwards.
     */
    private static Gson gson;

    /**
     * Substitution table filled by getKeyMap: the character at index i of the A key maps to the
     * character at the same index of the B key.
     */
    private static Map<Character, Character> keyMap;

    /**
     * Returns 32 lowercase hex characters. Null or empty input, or a missing MD5 provider, gives
     * an empty string.
     */
    public static String md5(String src) {
        String result = "";
        if (!TextUtils.isEmpty(src)) {
            try {
                byte[] buf = src.getBytes(StandardCharsets.UTF_8);
                MessageDigest messageDigest = MessageDigest.getInstance("md5");
                byte[] md5Buf = messageDigest.digest(buf);

                StringBuilder sb = new StringBuilder();
                for (byte b : md5Buf) {
                    // Masking passes each byte as 0–255, and the width pads it to two digits; byte
                    // -1 prints as ff and byte 10 prints as 0a.
                    sb.append(String.format("%02x", b & 0xff));
                }
                result = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static String intToIp(int ipInt) {
        // The lowest byte becomes the first octet, so 0x04030201 yields octets 1, 2, 3 and 4 in
        // that order.
        return (ipInt & 255) + "." + (ipInt >> 8 & 255) + "." + (ipInt >> 16 & 255) + "." + (ipInt >> 24 & 255);
    }

    public static String toJson(Object obj) {
        if (gson == null) {
            gson = new Gson();
        }
        return gson.toJson(obj);
    }

    // Maps each character through the key table, then Base64-decodes the result
    public static String decode(String raw) {
        // Null returns null and empty returns empty, without touching the table or Base64.
        if (raw == null) {
            return null;
        }
        if (raw.length() == 0)
            return "";
        Map<Character, Character> keyMap = getKeyMap();
        int len = raw.length();
        char[] chars = new char[len];
        for (int i = 0; i < len ; i++) {
            char ch = raw.charAt(i);
            Character cht = keyMap.get(ch);
            // A character with no entry in the table is kept unchanged.
            if (cht == null) {
                chars[i] = ch;
            } else {
                chars[i] = cht;
            }
        }
        String decode64 = new String(chars);
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and the
        // exception reaches the caller.
        byte[] bs = Base64.decode(decode64, Base64.NO_WRAP);
        return new String(bs, StandardCharsets.UTF_8);
    }

    private static Map<Character, Character> getKeyMap() {
        if (keyMap == null) {
            synchronized (EncodeUtils.class) {
                if (keyMap == null) {
                    String aKeyStr = SdkConstants.getAKey();
                    String bKeyStr = SdkConstants.getBKey();
                    Map<Character, Character> temp = new HashMap<>();
                    // The loop runs over the A key's length and indexes the B key at the same
                    // position, so the B key must be at least as long. An A character that repeats
                    // keeps its last mapping.
                    for (int i = 0; i < aKeyStr.length(); i++) {
                        char ach = aKeyStr.charAt(i);
                        char bch = bKeyStr.charAt(i);
                        temp.put(ach, bch);
                    }
                    keyMap = temp;
                }
            }
        }
        return keyMap;
    }
}
