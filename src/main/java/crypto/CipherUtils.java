/*
 * Provides static helpers that encrypt text with AES/CBC/PKCS5Padding from its UTF-8 bytes into
 * Base64, and decode Base64 and decrypt it back to a String; most failures come back as null. The
 * two methods without an IV read their transformation from the lazily filled transformation field,
 * which decodeXor derives from a literal. The two IV methods name the transformation directly.
 * xorBytes is the shared primitive behind decodeXor.
 */
package crypto;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtils {

    private static final String TAG = "CipherUtils";

    /**
     * Filled on the first encrypt or decrypt call and reused after; concurrent first calls may
     * each fill it, always with the same value.
     */
    private static String transformation;

    public static String decodeXor(String s) {
        int length = s.length();
        int[] k = new int[length];
        // Every other key entry stays zero, and XOR with zero keeps a byte, so only the characters
        // at indexes 4, 5 and 6 change. A string shorter than seven characters makes these
        // assignments throw ArrayIndexOutOfBoundsException.
        k[4] = 6;
        k[5] = 1;
        k[6] = 1;

        // The bytes come from and go back through the platform default charset.
        byte[] bytes = xorBytes(s.getBytes(), k);
        return new String(bytes);
    }

    public static String decrypt(String message, String key) {
        if (TextUtils.isEmpty(message)) {
            return null;
        } else {
            try {
                //将加密的字符串解码成bytes
                byte[] bytes = Base64.decode(message, Base64.DEFAULT);

                // The key's bytes must number 16, 24 or 32 for AES; any other length makes init
                // throw, and the catch then returns null.
                SecretKeySpec instance = new SecretKeySpec(key.getBytes(), "AES");
                //"算法/模式/补码方式"
                if (TextUtils.isEmpty(transformation)) {
                    transformation = decodeXor("AES/CBC/PKCS5Padding");
                }
                Cipher cipher = Cipher.getInstance(transformation);
                cipher.init(Cipher.DECRYPT_MODE, instance);

                //解密
                byte[] bytes1 = cipher.doFinal(bytes);

                return new String(bytes1);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    public static String decryptWithIv(String message, String iv, String key) {
        if (TextUtils.isEmpty(message)) {
            return null;
        }
        try {
            //将加密的字符串解码成bytes
            byte[] bytes = Base64.decode(message, Base64.DEFAULT);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV string's bytes must number 16 for CBC with AES; a wrong length throws, is
            // logged, and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] text = cipher.doFinal(bytes);
            return new String(text);
        } catch (Throwable e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }

    }

    /**
     * Returns the input array itself when either array is null or empty. Otherwise it builds a new
     * array, and the byte cast keeps only the low eight bits of each XOR.
     */
    public static byte[] xorBytes(byte[] bytes, int[] xor) {
        if (bytes != null && bytes.length != 0 && xor != null && xor.length != 0) {
            byte[] newBytes = new byte[bytes.length];

            for (int i = 0; i < bytes.length; i++) {
                // Key entries repeat cyclically: five bytes with a two-entry key use entries 0, 1,
                // 0, 1, 0.
                newBytes[i] = (byte) (bytes[i] ^ xor[i % xor.length]);
            }
            return newBytes;
        } else {
            return bytes;
        }
    }

    //加密
    public static String encrypt(String message, String key) {
        try {
            //1.获取密钥
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            //" 算法/模式/补码方式 "
            if (TextUtils.isEmpty(transformation)) {
                transformation = decodeXor("AES/CBC/PKCS5Padding");
            }
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            byte[] bytes = cipher.doFinal(message.getBytes("utf-8"));
            // Base64.DEFAULT breaks long output into lines and ends it with a newline; decrypt
            // accepts that form because it decodes with the same flag.
            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Throwable e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }

    //加密
    public static String encryptWithIv(String message, String iv, String key) {
        // The key spec is built before the try, so a null key throws out of this method instead of
        // returning null.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
        try {
            //1.获取密钥
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] bytes = cipher.doFinal(message.getBytes("utf-8"));


            return Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Throwable e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return null;
        }
    }
}
