package app.core;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads little-endian ints and length-prefixed UTF-16LE strings from a channel.
 */
public class ChannelReader {

	public static int readInt(FileChannel channel) throws IOException {
		return read(channel, 4).getInt();
	}

	/** An int count of UTF-16 units, then the units. */
	public static String readString(FileChannel channel) throws IOException {
		int length = readInt(channel);
		return new String(read(channel, length * 2).array(), StandardCharsets.UTF_16LE);
	}

	private static ByteBuffer read(FileChannel channel, int size) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				throw new EOFException();
			}
		}
		buffer.flip();
		return buffer;
	}
}
