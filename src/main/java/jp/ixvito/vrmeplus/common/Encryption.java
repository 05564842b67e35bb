/*
 * Provides two independent tools. Instance methods run triple-DES in CBC mode with PKCS5 padding,
 * using a key built once in the constructor from the KEY string, and the base64 variants wrap that
 * for text. Static methods produce lowercase hex SHA-512 digests and convert between byte arrays
 * and hex strings. convert is the one entry point that turns a failed hash into an exception.
 */
package jp.ixvito.vrmeplus.common;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Encryption
{
    private SecretKey secretKey;
    private static final String TAG = "Encryption";

    private static final String KEY = "YOUR_DESEDE_KEY_HERE";
    private static final String ENCRYPTION_ALGORITHM = "DESede/CBC/PKCS5Padding";
    private static final String ALGORITHM = "DESede";
    private static final int MAX_KEY_LENGTH = 24;

    /**
     * The key string's UTF-8 bytes are forced to 24 bytes before building the DESede key. On any
     * failure the stack trace is printed and secretKey stays null.
     */
    public Encryption()
    {
	    try
	    {
		    byte[] rawKey = padKeyToLength(KEY.getBytes("UTF-8"), MAX_KEY_LENGTH);
		    DESedeKeySpec deSedeKeySpec = new DESedeKeySpec(rawKey);
		    SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(ALGORITHM);
		    secretKey = secretKeyFactory.generateSecret(deSedeKeySpec);
		} catch (Exception e)
	    {
		    e.printStackTrace();
		}
	}

	/**
	 * 지정된 키를 원하는 길이로 패딩하는 과정이다.
	 * 원하는 길이보다 현재 길이가 작을 경우 Fill in 0.
	 * 현재 길이가 원하는 길이보다 클 경우 Chop한다.
	 */
	private byte[] padKeyToLength(byte[] keySource, int maxKeyLength)
	{
		// For example, a 20-byte source gets four zero bytes appended, and a 30-byte source keeps
		// only its first 24 bytes.
		byte[] paddedKey = new byte[maxKeyLength];
		int numBytesToCopy = Math.min(keySource.length, maxKeyLength);
		System.arraycopy(keySource, 0, paddedKey, 0, numBytesToCopy);
		return paddedKey;
	}

    //[BASE64 ENCRPTION]
    public String base64Encrypt(String str)  throws GeneralSecurityException
    {
        // getBytes uses the platform default charset, as does the String built in base64Decrypt,
        // so text round-trips when both sides use the same charset.
        return base64Encrypt(str.getBytes());
    }

    public String base64Encrypt(byte[] bytes) throws GeneralSecurityException
    {
        // Base64.DEFAULT output can contain line breaks, and the decoder in base64Decrypt accepts
        // them.
        return Base64.encodeToString(encrypt(bytes), Base64.DEFAULT);
    }

    //[DESede ENCRPTION]
    public byte[] encrypt(byte[] bytes) throws GeneralSecurityException
    {
        return doCipher(bytes, Cipher.ENCRYPT_MODE);
    }

    //[BASE64 DECRPTION]
    public String base64Decrypt(String str) throws GeneralSecurityException
    {
        return base64Decrypt(str.getBytes());
    }

    /**
     * Reverses base64Encrypt: first base64-decode, then decrypt, then build a String.
     */
    private String base64Decrypt(byte[] bytes) throws GeneralSecurityException
    {
        byte[] decodedBytes = Base64.decode(bytes, Base64.DEFAULT);
        byte[] decryptedBytes = decrypt(decodedBytes);
        return new String(decryptedBytes, 0, decryptedBytes.length);
    }

    //[DESede DECRPTION]
    public byte[] decrypt(byte[] bytes) throws GeneralSecurityException
    {
        return doCipher(bytes, Cipher.DECRYPT_MODE);
    }

	private byte[] doCipher(byte[] bytes, int mode) throws GeneralSecurityException
	{
		// Encryption and decryption both use this same fixed IV, which is what lets decrypt
		// reverse encrypt. It also means equal plaintexts give equal ciphertexts.
		byte[] iv = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};

		Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
		IvParameterSpec ivParameter = new IvParameterSpec(iv);
		cipher.init(mode, secretKey, ivParameter);
		return cipher.doFinal(bytes);
	}


    /**
     * Turns the null that hash returns for a null input or a missing algorithm into an exception,
     * so callers never receive null.
     */
    public static String convert(String beforeConvert) throws Exception
    {
        String afterConvert = null;

        // sha512Encrption
        afterConvert = Encryption.sha512(beforeConvert);

        if (afterConvert == null)
        {
            throw new Exception("sha512 Encryption Error...");
        }

        return afterConvert;
    }

    public static String sha512(String str)
    {
        return hash("SHA-512", str);
    }

    /**
     * Returns null for a null input, or when the algorithm is unavailable, in which case the error
     * is only logged. A SHA-512 digest is 64 bytes, which becomes 128 hex characters.
     */
    private static String hash(String algorithm, String input)
    {
        if (input == null)
        {
            return null;
        }

        String out = null;
        MessageDigest md;

        try
        {
            md = MessageDigest.getInstance(algorithm);
            md.update(input.getBytes());
            byte[] byteData = md.digest();
            out = byteArrayToHex(byteData);
        }
		catch (NoSuchAlgorithmException e)
        {
            MLog.d(TAG, "NoSuchAlgorithmException : " + e);
        }
        return out;
    }



    public static byte[] hexToByteArray(String hex)
    {
        if (hex == null || hex.length() == 0)
        {
            return null;
        }

        // An odd-length string drops its last character, since the length is halved by integer
        // division.
        byte[] ba = new byte[hex.length() / 2];

        for (int i = 0; i < ba.length; i++)
        {
            // Each pair of characters is parsed as base 16 and cast to a byte, so "ff" gives 255,
            // which becomes -1, and "0aff" gives {10, -1}.
            ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }

        return ba;
    }

    public static String byteArrayToHex(byte[] ba)
    {

        String hexStr;

        // Empty or null input gives null rather than an empty string.
        if (ba == null || ba.length == 0)
        {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);

        for (int i = 0; i < ba.length; i++)
        {
            // Masking with 0xFF turns a negative byte into 0 to 255 before conversion, so -1 gives
            // "ff". A single digit gets a leading zero, so 10 gives "0a".
            hexStr = Integer.toHexString(ba[i] & 0xFF);

            if (hexStr.length() == 1)
            {
                hexStr = "0" + hexStr;
            }

            sb.append(hexStr.substring(hexStr.length() - 2));
        }

        return sb.toString();
    }
}
