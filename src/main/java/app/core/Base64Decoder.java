package app.core;

import android.util.Base64;

/**
 * Base64 for the server protocol. encode works; decode is not provided in this build and always
 * throws, so callers take their error path (the server addresses in the code stay encoded).
 */
public class Base64Decoder {

	public static String encode(byte[] data) {
		// NO_WRAP keeps the result on one line, with no line breaks inserted.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) throws CryptoException {
		throw new CryptoException("decoding is not available");
	}
}
