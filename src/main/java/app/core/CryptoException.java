/*
 * A checked exception that carries only a message, with no cause.
 */
package app.core;

/**
 * Thrown by Base64Decoder.decode.
 */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}
}
