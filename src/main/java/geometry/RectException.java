/*
 * IOException subtype that carries only a message.
 */
package geometry;

import java.io.IOException;

public class RectException extends IOException {

    public RectException(String message) {
        super(message);
    }
}
