package app.encoding;

import java.io.IOException;

/**
 * A {@code ObjectEncoder} encodes and writes an object to a writer.
 */
public interface ObjectEncoder<T> {

    /**
     * Encode and write the given value to the given writer.
     *
     * @param object the object to be encoded
     * @param writer the writer to output encoded object content to
     * @throws IOException if an I/O error occurs writing to this writer
     */
    void encode(Object object, Object writer) throws IOException;
}
