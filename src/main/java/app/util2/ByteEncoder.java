package app.util2;

import android.util.Base64;

/**
 * Text form of the licence secret that travels in intent extras (Base64).
 */
public class ByteEncoder {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
