package app.encoding;

/** A {@code EncodingException} indicates an error during object or value encoding. */
public final class EncodingException extends RuntimeException {

  /**
   * Unchecked, so encoders can throw it without declaring it.
   */
  public EncodingException(String message) {
    super(message);
  }

  public EncodingException(String message, Exception cause) {
    super(message, cause);
  }
}
