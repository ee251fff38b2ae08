/*
 * Encodes a single value into a writer that is passed as a plain Object.
 */
package app.encoding;

import java.io.IOException;

public interface ValueEncoder<T> {


    void encode(Object value, Object writer) throws IOException;
}
