package app.keys;

import java.util.Arrays;

/**
 * A KeyContract backed directly by a byte array; its first 25 bytes determine the hash code.
 */
final class CopiedKey extends ByteArrayKey {

    private final byte[] bytes;

    /**
     * Only the first 25 bytes set the hash; the full array is kept without copying.
     */
    CopiedKey(byte[] bytes) {
        super(java.util.Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    final byte[] rawBytes() {
        return this.bytes;
    }
}
