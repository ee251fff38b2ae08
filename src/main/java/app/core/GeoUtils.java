package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Environment;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

import app.geo.GeoPoint;

/**
 * Shared static helpers: positions, time, screen units and binary file reading. Each part of the
 * app adds the members it uses.
 */
public class GeoUtils {

	/** The application context, set at the app's start; null before. */
	public static Context context;

	/** Pixels for a length in density-independent pixels on this device's screen. */
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/** Julian day number, with fraction, of a time in milliseconds since 1970 UTC. */
	public static double toJulianDay(long timeMillis) {
		return timeMillis / 86400000.0 + 2440587.5;
	}

	/**
	 * Sets out to the point reached from src after distance metres with the initial bearing in
	 * degrees.
	 */
	public static void destinationPoint(GeoPoint src, double distance, float bearing, GeoPoint out) {
		GeoPoint dst = src.destinationPoint(distance, bearing);
		out.setCoordsE6(dst.getLatitudeE6(), dst.getLongitudeE6());
	}

	/**
	 * Sets out (or a new point when out is null) to a position given in radians, and returns it.
	 */
	public static GeoPoint toGeoPoint(LatLng position, GeoPoint out) {
		if (out == null) {
			out = new GeoPoint(0, 0);
		}
		out.setCoordsE6((int) (Math.toDegrees(position.lat) * 1E6), (int) (Math.toDegrees(position.lng) * 1E6));
		return out;
	}

	/** Reads size bytes from the channel into a little-endian buffer ready to read. */
	public static ByteBuffer readBuffer(FileChannel channel, int size) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				throw new EOFException();
			}
		}
		buffer.flip();
		return buffer;
	}

	/**
	 * True when the buffer continues with the ASCII bytes of signature; the buffer is then
	 * positioned after them.
	 */
	public static boolean checkSignature(String signature, ByteBuffer buffer) {
		byte[] expected = signature.getBytes(StandardCharsets.US_ASCII);
		if (buffer.remaining() < expected.length) {
			return false;
		}
		byte[] actual = new byte[expected.length];
		buffer.get(actual);
		return java.util.Arrays.equals(expected, actual);
	}

	/** Reads a string stored as its UTF-8 byte count (int) followed by the bytes. */
	public static String readString(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Reads a UUID stored as its most and then its least significant long. */
	public static UUID readUuid(ByteBuffer buffer) {
		return new UUID(buffer.getLong(), buffer.getLong());
	}

	/** CRC-32 of the first size bytes of the buffer, as an int; the position is not moved. */
	public static int checksum(ByteBuffer buffer, int size) {
		CRC32 crc = new CRC32();
		for (int i = 0; i < size; i++) {
			crc.update(buffer.get(i));
		}
		return (int) crc.getValue();
	}

	/** Keeps the activity in its current orientation, for example while a task shows progress. */
	public static void lockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	public static void unlockOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/** The app's folder on a removable SD card, or null when there is none (or no context yet). */
	public static File getSdCardRoot() {
		if (context == null) {
			return null;
		}
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir != null && Environment.isExternalStorageRemovable(dir)) {
				return dir;
			}
		}
		return null;
	}

	/** The folder that holds the charts folder when the user chose none. */
	public static File getDefaultChartsDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	/** True for an existing folder the app can write to. */
	public static boolean isUsableDirectory(File dir) {
		return dir != null && dir.isDirectory() && dir.canWrite();
	}
}
