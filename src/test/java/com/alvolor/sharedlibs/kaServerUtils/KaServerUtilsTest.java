/*
 * Checks the server utility hashes against fixed digests, builds query URLs and parses error codes
 * out of response text. It needs no Android runtime, so it runs as a plain JUnit test.
 */
package com.alvolor.sharedlibs.kaServerUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvolor.sharedlibs.kaServerUtils.KaServerUtils.KaPlatformErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class KaServerUtilsTest {

    @Test
    public void hashesOnKnownInputs() {
        // These are the standard MD5 digests of "abc" and of empty input. The list form hashes its
        // strings joined together, so ["a", "bc"] matches "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", KaServerUtils.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", KaServerUtils.md5(new byte[0]));
        assertTrue(KaServerUtils.compareMD5("00594fd4f42ba43fc1ca0427a0576295", new byte[] {(byte) 0xff}));
        assertEquals(KaServerUtils.md5("abc"), KaServerUtils.md5(new ArrayList<String>(Arrays.asList("a", "bc"))));
        assertTrue(KaServerUtils.compareMD5("900150983cd24fb0d6963f7d28e17f72", "abc"));

        HashMap<String, String> values = new HashMap<String, String>();
        values.put("b", "2");
        values.put("a", "1");
        // Values are joined in key order, a then b, giving "12" whatever the insertion order. The
        // plain hash puts the MD5 of the value 1 in front; the private-key form appends the key
        // before hashing.
        assertEquals(KaServerUtils.md5(KaServerUtils.md5("1") + "12"), KaServerUtils.generateHash(values, "a"));
        assertEquals(KaServerUtils.md5("12secret"), KaServerUtils.generateHashWithPrivateKey(values, "secret"));
    }

    @Test
    public void urlAndErrorCodes() {
        HashMap<String, String> values = new HashMap<String, String>();
        // With no values, the base URL still gets a trailing question mark.
        assertEquals("http://h/p?", KaServerUtils.generateUrl(values, "http://h/p"));
        values.put("a", "1");
        values.put("b", "2");
        assertEquals("http://h/p?a=1&b=2", KaServerUtils.generateUrl(values, "http://h/p"));

        // Ordinary response text maps to NoError, and Error:: followed by a code maps to that
        // code's enum. Null or unrecognised text gives Unknown.
        assertEquals(KaPlatformErrorCode.NoError, KaServerUtils.getErrorCode("{\"status\":\"ok\"}"));
        assertEquals(KaPlatformErrorCode.WrongHash, KaServerUtils.getErrorCode("Error::0000003"));
        assertEquals(KaPlatformErrorCode.WrongPasswordForSaveFile, KaServerUtils.getErrorCode("Error::0000012"));
        assertEquals(KaPlatformErrorCode.UserDoesNotExist, KaServerUtils.getErrorCode("Error::0000013"));
        assertEquals(KaPlatformErrorCode.GiftAlreadySent, KaServerUtils.getErrorCode("Error::0000102"));
        assertEquals(KaPlatformErrorCode.Unknown, KaServerUtils.getErrorCode(null));
        assertEquals(KaPlatformErrorCode.Unknown, KaServerUtils.getErrorCode("nonsense"));
    }
}
