/*
 * Splits a user name into short lettered tags and joins such tags back into the name.
 * userNameToTags hex-encodes the UTF-8 bytes, cuts the hex into 14-character pieces and prefixes
 * each piece with a letter. tagToUserName strips the first character of each tag, joins the rest
 * in list order and decodes hex and then UTF-8, so the tags must come back in their original
 * order.
 */
package com.selnelia.huayumessenger.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class TagUtil {

    public static final String UTF_8 = "UTF-8";

    public static List<String> userNameToTags(String userName){
        byte[] bytes = userName.getBytes(Charset.forName(UTF_8));
        String hexedEncodedString = new String(Hex.encodeHex(bytes));
        List<String> tags = new ArrayList<>();
        // Each 14-character piece holds 7 bytes; for example "Bob" gives "426f62", a single piece,
        // so the result is one tag, "a426f62".
        for(int i=0; i< hexedEncodedString.length(); i+=14){
            tags.add(hexedEncodedString.substring(i, Math.min(i+14, hexedEncodedString.length())));
        }
        //prefix each tag with a letter as its tag number
        char[] preCharas = {'a','b','c','d','e','f','g','h','i','j','k','l','m','n',
                             'o','p','q','r','s','t','u','v','w','x','y','z'};
        List<String> payloadTags = new ArrayList<>();
        // There are only 26 letters, so from the 27th tag (a name longer than 182 bytes) they
        // start again at 'a'; the letter is dropped when decoding.
        for(int j=0; j<tags.size(); j++){
            payloadTags.add(j , String.valueOf(preCharas[j % preCharas.length])+tags.get(j));
        }
        return payloadTags;
    }

    /**
     * An empty list gives an empty hex string and so an empty name.
     */
    public static String tagToUserName(List<String> payloadTags){
        List<String> tags = new ArrayList<>();
        for(int j=0; j<payloadTags.size(); j++) {
            String pTag = payloadTags.get(j);
            tags.add(j , pTag.substring(1));
        }
        StringBuffer hexedEncodedStrBuffer = new StringBuffer();
        for(String tag : tags){
            hexedEncodedStrBuffer.append(tag);
        }
        byte[] decodedByte= null;
        try {
            // An odd number of hex digits or a non-hex character throws; the stack trace is
            // printed and decodedByte stays null.
            decodedByte = Hex.decodeHex(hexedEncodedStrBuffer.toString().toCharArray());
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        String original = null;
        try {
           original = new String( decodedByte,UTF_8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return original;

    }
}
