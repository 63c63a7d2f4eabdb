/*
 * Decodes a string of hex digits back to text, logging the error and returning null when the
 * digits are invalid.
 */
package com.selnelia.huayumessenger.util;

import android.util.Log;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class HexUtil {

    private static final String TAG = HexUtil.class.getSimpleName();

    public static String decode(String encodeStr){
        Hex hex = new Hex();
        String decodeStr = null;
        try {
            // Both getBytes and new String use the platform default charset, not a fixed one.
            decodeStr = new String(hex.decode(encodeStr.getBytes()));
        } catch (DecoderException e) {
            Log.e(TAG,"Hex decoding error :",e);
        }
        return decodeStr;
    }
}
