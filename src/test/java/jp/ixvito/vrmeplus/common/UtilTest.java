/*
 * Checks Util.getMD5 against MessageDigest's MD5 of the string's default-charset bytes, written as
 * unsigned hex.
 */
package jp.ixvito.vrmeplus.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;

/** The request signature's digest. */
public class UtilTest {

    @Test
    public void md5HashesEveryByteOfMultiByteText() throws Exception {
        String text = "動画2024";
        byte[] bytes = text.getBytes();

        // BigInteger.toString(16) drops leading zeros, so getMD5 is expected to drop them too.
        assertEquals(new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16), Util.getMD5(text));
    }
}
