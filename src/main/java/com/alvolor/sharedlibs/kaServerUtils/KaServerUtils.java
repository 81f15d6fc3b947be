/*
 * Provides helpers for a game server: MD5 hex hashing of bytes, strings and string lists, request
 * signatures built from a parameter map, GET-style URLs, and mapping of response text to
 * KaPlatformErrorCode. The string and list md5 overloads both end in md5(byte[]). Both signature
 * methods sort the parameters by key and join their values before hashing, so the signature does
 * not depend on HashMap order. getErrorCode only looks for substrings in the response and does not
 * parse it.
 */
package com.alvolor.sharedlibs.kaServerUtils;

import android.net.Uri;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

public class KaServerUtils {
    /**
     * These are the outcomes returned by getErrorCode, which never returns ConnectionError.
     */
    public static enum KaPlatformErrorCode{
        NoError,
        Unknown,
        InvalidInput,
        WrongHash,
        InvalidAppname,
        UserAlreadyExists,
        UserWrongPassword,
        SaveFileDoesNotExist,
        WrongPasswordForSaveFile,
        UserDoesNotExist,
        GiftAlreadyClaimed,
        GiftAlreadySent,
        ConnectionError
    }

    /**
     * Hex MD5 of the bytes, or null when MD5 is unavailable or memory runs out. Callers get null,
     * not an exception.
     */
    public static String md5(final byte[] b) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            byte[] byteDigest = digest.digest(b);
            StringBuffer hexString = new StringBuffer();

            //Bytes to hex
            for (int i = 0; i < byteDigest.length; i++) {
                // The & is applied before the |, so the value lies in 0x100–0x1FF and always has
                // three hex digits, of which substring(1, 3) keeps two zero-padded ones. For
                // example, byte 0x0A becomes 0x10A, then "10a", then "0a", giving 32 lowercase hex
                // chars in all.
                hexString.append(Integer.toHexString(0xFF & byteDigest[i] | 0x100).substring(1, 3));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch(OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Values are joined in list order with no separator, so ["ab","c"] and ["a","bc"] give the
     * same hash, and a null element adds the text "null".
     */
    public static String md5(ArrayList<String> values) {
        StringBuilder mashupBuilder = new StringBuilder("");
        for(String value : values) {
            mashupBuilder.append(value);
        }
        return md5(mashupBuilder.toString());
    }

    /**
     * Hashes the string's bytes in the platform default charset.
     */
    public static String md5(final String s) {
        return md5(s.getBytes());
    }

    /**
     * md5 produces lowercase hex, so an uppercase hash never matches. A null result from md5 gives
     * false, and a null hash throws NullPointerException.
     */
    public static boolean compareMD5(String hash, String text) {
        return hash.equals(md5(text));
    }

    public static boolean compareMD5(String hash, byte[] b) {
        return hash.equals(md5(b));
    }

    /**
     * Values are joined in ascending key order (natural String order), and the MD5 of the
     * saltKey's value is put in front before hashing again. For example, {b=2, a=1} with saltKey
     * "a" gives "12" and returns md5(md5("1") + "12"). If saltKey is absent, md5 receives null and
     * throws.
     */
    public static String generateHash(HashMap<String,String> inputValues, String saltKey) {
        TreeMap<String,String> sortedInputValues = new TreeMap<String,String>();
        sortedInputValues.putAll(inputValues);
        String allValues = "";

        Iterator it = sortedInputValues.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            allValues = allValues + sortedInputValues.get(key);
        }

        return md5(md5(sortedInputValues.get(saltKey)) + allValues);
    }

    /**
     * This uses the same key-sorted join as generateHash, but privateKey is appended after all
     * values and hashed once, so {b=2, a=1} with key "k" gives md5("12k").
     */
    public static String generateHashWithPrivateKey(HashMap<String,String> inputValues, String privateKey) {
        TreeMap<String,String> sortedInputValues = new TreeMap<String,String>();
        sortedInputValues.putAll(inputValues);
        String allValues = "";

        Iterator it = sortedInputValues.keySet().iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            allValues = allValues + sortedInputValues.get(key);
        }

        return md5(allValues + privateKey);
    }

    /**
     * Values are URL-encoded and keys are not, and pair order follows HashMap iteration. An empty
     * map yields url + "?".
     */
    public static String generateUrl(HashMap<String, String> inputValues, String url) {
        String urlExt = "?";
        for (String key: inputValues.keySet()) {
            String value = inputValues.get(key);

            // urlExt equals "?" only before the first pair is added, so "&" goes between pairs and
            // never right after "?". For example, {a=x y} gives url + "?a=x%20y".
            if (!urlExt.equals("?")) {
                urlExt = urlExt + "&";
            }

            urlExt = urlExt + key + "=" + Uri.encode(value);
        }
        return url + urlExt;
    }

    public static KaPlatformErrorCode getErrorCode(String responseString) {
        if (responseString == null) {
            return KaPlatformErrorCode.Unknown;
        }
        // This check comes first, so any response holding both "status" and the quoted value "ok"
        // counts as success even if it also holds an error code.
        if (responseString.contains("status") && responseString.contains("\"ok\"")) {
            return KaPlatformErrorCode.NoError;
        } else if (responseString.contains("Error::0000001")) {
            return KaPlatformErrorCode.Unknown;
        } else if (responseString.contains("Error::0000002")) {
            return KaPlatformErrorCode.InvalidInput;
        } else if (responseString.contains("Error::0000003")) {
            return KaPlatformErrorCode.WrongHash;
        } else if (responseString.contains("Error::0000004")) {
            return KaPlatformErrorCode.InvalidAppname;
        } else if (responseString.contains("Error::0000005")) {
            return KaPlatformErrorCode.UserAlreadyExists;
        } else if (responseString.contains("Error::0000006")) {
            return KaPlatformErrorCode.UserWrongPassword;
        } else if (responseString.contains("Error::0000011")) {
            return KaPlatformErrorCode.SaveFileDoesNotExist;
        } else if (responseString.contains("Error::0000012")) {
            return KaPlatformErrorCode.WrongPasswordForSaveFile;
        }else if (responseString.contains("Error::0000013")) {
            return KaPlatformErrorCode.UserDoesNotExist;
        }else if (responseString.contains("Error::0000101")) {
            return KaPlatformErrorCode.GiftAlreadyClaimed;
        } else if (responseString.contains("Error::0000102")) {
            return KaPlatformErrorCode.GiftAlreadySent;
        } else {
            return KaPlatformErrorCode.Unknown;
        }
    }
}
