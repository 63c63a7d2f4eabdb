package com.selnelia.huayumessenger.util;

import org.apache.commons.codec.binary.Hex;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes, e.g. "abc" gives
     * "900150983cd24fb0d6963f7d28e17f72".
     */
    public static String md5(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return new String(Hex.encodeHex(messageDigest.digest(text.getBytes(Charset.forName(TagUtil.UTF_8)))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
