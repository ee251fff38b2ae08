/*
 * Declares field-writing calls keyed by a FieldDescriptor, each returning an ObjectWriter.
 */
package app.encoding;

import java.io.IOException;

public interface ObjectWriter {

    ObjectWriter addLong(FieldDescriptor fieldDescriptor, long value) throws IOException;


    ObjectWriter addObject(FieldDescriptor fieldDescriptor, Object value) throws IOException;
}
