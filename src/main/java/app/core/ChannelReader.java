package app.core;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * Reads little-endian ints and length-prefixed UTF-16LE strings from a channel.
 */
public class ChannelReader {

	public static int readInt(FileChannel channel) throws IOException {
		return GeoUtils.readInt(channel);
	}

	/** An int count of UTF-16 units, then the units. */
	public static String readString(FileChannel channel) throws IOException {
		int length = readInt(channel);
		// The length counts UTF-16 units of two bytes each, so 5 reads 10 bytes. A negative length
		// makes the allocation throw.
		return new String(GeoUtils.readBuffer(channel, length * 2).array(), StandardCharsets.UTF_16LE);
	}
}
