/*
 * A base for keys compared by byte content. The hash is fixed at construction from exactly 25
 * bytes. Equality unwraps the other key's zzd bytes and compares them with rawBytes, which
 * subclasses supply.
 */
package app.keys;

import android.os.RemoteException;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzaa;
import com.google.android.gms.common.internal.zzz;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Helper base class for KeyContracts that are based on a number of bytes.
 */
abstract class ByteArrayKey extends zzz {

    private final int hash;

    /**
     * @param bytes A byte array of a fixed length
     */
    protected ByteArrayKey(byte[] bytes) {
        // checkArgument throws for any other length, which is why CopiedKey passes only the first
        // 25 bytes of its array.
        Preconditions.checkArgument(bytes.length == 25);
        this.hash = Arrays.hashCode(bytes);
    }

    protected static byte[] latin1Bytes(String s) {
        try {
            // ISO-8859-1 maps each char from 0 to 255 to a single byte.
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Latin-1 is guaranteed by the Java VM to be supported
            throw new AssertionError(e);
        }
    }

    @Override
    public final int zzc() {
        return this.hash;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null || !(other instanceof zzaa))
            return false;
        try {
            final zzaa key = (zzaa) other;
            // A hash mismatch rejects the other key before its bytes are unwrapped. A null wrapper
            // or a RemoteException also gives false.
            if (key.zzc() != this.hash)
                return false;
            IObjectWrapper wrapper = key.zzd();
            if (wrapper == null)
                return false;
            // The cast assumes the wrapped object is a byte array.
            byte[] x = (byte[]) ObjectWrapper.unwrap(wrapper);
            return Arrays.equals(this.rawBytes(), x);
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final IObjectWrapper zzd() {
        return ObjectWrapper.wrap(this.rawBytes());
    }

    abstract byte[] rawBytes();
}
