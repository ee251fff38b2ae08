package app.keys;

import java.lang.ref.WeakReference;

/**
 * A KeyContract that caches its encoded data.
 */
abstract class CachedKey extends ByteArrayKey {
    /**
     * Shared empty reference, so a fresh key computes its bytes on first use.
     */
    private static final WeakReference<byte[]> EMPTY = new WeakReference<byte[]>(null);
    private WeakReference<byte[]> cached;

    /**
     * @param bytes A byte array that is used to calculate the hash code.
     */
    CachedKey(byte[] bytes) {
        super(bytes);
        this.cached = EMPTY;
    }

    @Override
    final byte[] rawBytes() {
        // Locked so concurrent callers do not store competing cached arrays.
        synchronized (this) {
            byte[] bytes = this.cached.get();
            // The weak reference may be cleared by the garbage collector at any time; the bytes
            // are then computed again.
            if (bytes == null) {
                bytes = this.computeBytes();
                this.cached = new WeakReference<byte[]>(bytes);
            }
            return bytes;
        }
    }

    /**
     * @return The encoded key bytes.
     */
    protected abstract byte[] computeBytes();
}
