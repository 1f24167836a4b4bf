/*
 * Turns a string into the lowercase hex md5 of its UTF-8 bytes. If MD5 is unavailable, it falls
 * back to the decimal String.hashCode.
 */
package com.obvelor.mangaz.control.activity.core.loader;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    public static String md5(String string) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(string.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte aHash : hash) {
                // & binds before |, so byte 0x0a gives 0x10a, "10a", then "0a". This keeps the
                // leading zero. Byte -1 gives 0x1ff, which becomes "ff".
                hex.append(Integer.toHexString(0x100 | aHash & 0xFF).substring(1, 3));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return string.hashCode() + "";
        }
    }
}
