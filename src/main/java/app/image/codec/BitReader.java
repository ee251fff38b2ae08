/*
 * Pulls values of 1 to 31 bits from a byte source, keeping one partly used byte and its count of
 * bits still unread.
 */
package app.image.codec;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import jj2000.j2k.io.RandomAccessIO;

/**
 * Reads bits MSB first from either a byte stream or a RandomAccessIO. After a 255 byte, the next byte
 * is read at once and then only its low 7 bits are used.
 */
class BitReader {
    RandomAccessIO altInput;
    ByteArrayInputStream byteInput;
    boolean useByteInput;

    int bitCount;
    int current;
    /**
     * After a 255 byte, holds the following byte that was read ahead; it becomes current only once
     * all 8 bits of the 255 are used.
     */
    int markerByte;

    BitReader(ByteArrayInputStream is) {
        byteInput = is;
        useByteInput = true;
    }

    final int readBit() throws IOException {
        if (bitCount == 0) {
            // Refill: for input FF 3A, reading FF also fetches 3A into markerByte; when FF runs
            // out, 3A is used with bitCount 7, so its top bit is skipped.
            if (current != 255) {
                current = useByteInput ? byteInput.read() : altInput.read();
                bitCount = 8;
                if (current == 255) {
                    markerByte = useByteInput ? byteInput.read() : altInput.read();
                }
            }
            else {
                current = markerByte;
                bitCount = 7;
            }
        }
        bitCount--;
        return (current >> bitCount) & 1;
    }

    final int readBits(int n) throws IOException {
        int bf = 0;
        // Fast path when the current byte still holds enough bits; the mask (1 << n) - 1 keeps
        // only the n bits below the new bitCount.
        if (n <= bitCount) {
            bitCount -= n;
            return (current >> bitCount) & ((1 << n) - 1);
        }
        do {
            n -= bitCount;
            // Takes whatever bits remain, placed above the n bits still to come; with bitCount 0
            // this adds nothing because the mask is 0.
            bf |= readBits(bitCount) << n;
            if (current != 255) {
                current = useByteInput ? byteInput.read() : altInput.read();
                bitCount = 8;
                if (current == 255) {
                    markerByte = useByteInput ? byteInput.read() : altInput.read();
                }
            }
            else {
                current = markerByte;
                bitCount = 7;
            }
        }
        while (n > bitCount);
        // Example: 3 bits 101 left and n 5 gives 101 shifted left by 2, then a refill with C0
        // supplies 11, for a result of 10111, which is 23.
        bitCount -= n;
        bf |= (current >> bitCount) & ((1 << n) - 1);
        return bf;
    }

    void reset() {
        // Clearing current also drops a pending 255, so the next read fetches a fresh byte and the
        // saved marker byte is not used.
        current= 0;
        bitCount= 0;
    }


    BitReader(RandomAccessIO alt) {
        altInput = alt;
        useByteInput = false;
    }
}
