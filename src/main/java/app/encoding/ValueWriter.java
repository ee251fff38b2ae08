/*
 * Writes bare strings and booleans, with each call returning a ValueWriter.
 */
package app.encoding;

import java.io.IOException;

public interface ValueWriter {

    ValueWriter addString(String value) throws IOException;


    ValueWriter addBoolean(boolean value) throws IOException;
}
