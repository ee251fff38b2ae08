package app.encoding;

import java.io.IOException;
import java.io.Writer;

/**
 * A {@code Encoder} encodes objects and writes them to a {@link Writer}.
 */
public interface Encoder {

    /**
     * Encode and write the given object to the given Writer.
     *
     * @param object the object to encode
     * @param writer the writer to write the encoded object content to
     * @throws IOException if an I/O error occurs writing to this writer
     */
    void encode(Object object, Writer writer) throws IOException;
}
