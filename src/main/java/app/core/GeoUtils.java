package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;
import java.util.zip.CRC32;

import androidx.core.content.FileProvider;

import app.geo.GeoPoint;
import app.map.ChartSettings;

/**
 * Shared static helpers: positions, time, screen units and binary file reading. Each part of the
 * app adds the members it uses.
 */
public class GeoUtils {

	/** The application context, set at the app's start; null before. */
	public static Context context;

	/** Pixels for a length in density-independent pixels on this device's screen. */
	public static int dpToPx(int dp) {
		// System resources need no context, so this works before context is set. At density 2.625,
		// 10 dp gives 26.25, which rounds to 26.
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/** Julian day number, with fraction, of a time in milliseconds since 1970 UTC. */
	public static double toJulianDay(long timeMillis) {
		// 2440587.5 is the Julian day at the Unix epoch, with 86400000 ms per day: 0 ms gives
		// 2440587.5 and 43200000 ms gives 2440588.0.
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
		// Radians are converted first, and the cast truncates toward zero: 1.0000009 degrees
		// becomes 1000000, not 1000001.
		out.setCoordsE6((int) (Math.toDegrees(position.lat) * 1E6), (int) (Math.toDegrees(position.lng) * 1E6));
		return out;
	}

	/** Reads size bytes from the channel into a little-endian buffer ready to read. */
	public static ByteBuffer readBuffer(FileChannel channel, int size) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// A read may return fewer bytes than asked, so it loops until the buffer is full. End of
		// file first throws EOFException, so a partial buffer is never returned. A size of 0 reads
		// nothing.
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				throw new EOFException();
			}
		}
		// The flip lets the caller read from position 0.
		buffer.flip();
		return buffer;
	}

	/**
	 * True when the buffer continues with the ASCII bytes of signature; the buffer is then
	 * positioned after them.
	 */
	public static boolean checkSignature(String signature, ByteBuffer buffer) {
		byte[] expected = signature.getBytes(StandardCharsets.US_ASCII);
		// A buffer that is too short gives false without moving the position.
		if (buffer.remaining() < expected.length) {
			return false;
		}
		byte[] actual = new byte[expected.length];
		// On a mismatch the position has still moved past the compared bytes.
		buffer.get(actual);
		return java.util.Arrays.equals(expected, actual);
	}

	/** Reads a string stored as its byte count (int) followed by ISO-8859-1 bytes, as RouteFile writes them. */
	public static String readString(ByteBuffer buffer) {
		// The length is not checked against what remains: a count that is too large throws
		// BufferUnderflowException, and a negative one throws NegativeArraySizeException.
		byte[] bytes = new byte[buffer.getInt()];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	/** Reads a UUID stored as its most and then its least significant long. */
	public static UUID readUuid(ByteBuffer buffer) {
		// Java evaluates arguments left to right, so the first long read becomes the most
		// significant half.
		return new UUID(buffer.getLong(), buffer.getLong());
	}

	/** CRC-32 of the first size bytes of the buffer, as an int; the position is not moved. */
	public static int checksum(ByteBuffer buffer, int size) {
		CRC32 crc = new CRC32();
		for (int i = 0; i < size; i++) {
			// The absolute get(i) reads from index 0 whatever the position is, and leaves the
			// position alone.
			crc.update(buffer.get(i));
		}
		// The cast keeps the low 32 bits, so compare the result with int fields, not with the long
		// value.
		return (int) crc.getValue();
	}

	/** Keeps the activity in its current orientation, for example while a task shows progress. */
	public static void lockOrientation(Activity activity) {
		// Pair this with unlockOrientation; otherwise the screen stays locked after the task.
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
		// The array may hold null for a volume that is not available, so those are skipped; the
		// first removable folder wins.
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
		// Shared storage may be unavailable (null); the internal files folder is used then.
		return dir != null ? dir : context.getFilesDir();
	}

	/** True for an existing folder the app can write to. */
	public static boolean isUsableDirectory(File dir) {
		return dir != null && dir.isDirectory() && dir.canWrite();
	}

	/** The folder that holds the app's data folders (seltefen/...): the external storage root. */
	public static String getStorageRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** The name with each character that a file name may not hold replaced by '_'. */
	public static String toFileName(String name) {
		// The replaced characters are \ / : * ? " < > |, so "a/b:c" becomes "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** The time of a Julian day number (with fraction); the inverse of toJulianDay. */
	public static Date dayNumberToDate(double julianDay) {
		// The result is rounded to whole milliseconds: 2440588.0 gives 43200000 ms.
		return new Date(Math.round((julianDay - 2440587.5) * 86400000.0));
	}

	/** The time of a count of seconds since 1970 UTC. */
	public static Date toDate(int seconds) {
		// 1000L makes the product long; an int product would overflow beyond about 24.8 days.
		return new Date(seconds * 1000L);
	}

	/** Seconds since 1970 UTC of a time field read from a file; the files store that count. */
	public static int toTimestamp(int fileSeconds) {
		return fileSeconds;
	}

	public static double readDouble(FileChannel channel) throws IOException {
		return readBuffer(channel, 8).getDouble();
	}

	public static float readFloat(FileChannel channel) throws IOException {
		return readBuffer(channel, 4).getFloat();
	}

	public static int readInt(FileChannel channel) throws IOException {
		return readBuffer(channel, 4).getInt();
	}

	public static long readUnsignedInt(FileChannel channel) throws IOException {
		// Masking in long keeps values from 0x80000000 up positive: -1 gives 4294967295.
		return readInt(channel) & 0xFFFFFFFFL;
	}

	public static short readShort(FileChannel channel) throws IOException {
		return readBuffer(channel, 2).getShort();
	}

	public static int readUnsignedShort(FileChannel channel) throws IOException {
		// -1 gives 65535.
		return readShort(channel) & 0xFFFF;
	}

	public static byte readByte(FileChannel channel) throws IOException {
		return readBuffer(channel, 1).get();
	}

	/** An int byte count, then that many UTF-8 bytes, as writeString writes it. */
	public static String readString(FileChannel channel) throws IOException {
		// The length counts bytes here, unlike ChannelReader.readString, which counts UTF-16
		// units.
		return new String(readBuffer(channel, readInt(channel)).array(), StandardCharsets.UTF_8);
	}

	public static int readUnsignedShort(ByteBuffer buffer) {
		return buffer.getShort() & 0xFFFF;
	}

	/**
	 * A wrapped buffer is big-endian; call setLittleEndian before reading file values.
	 */
	public static ByteBuffer toBuffer(byte[] data) {
		return ByteBuffer.wrap(data);
	}

	/**
	 * This changes the order of the given buffer itself and returns that same buffer.
	 */
	public static ByteBuffer setLittleEndian(ByteBuffer buffer) {
		return buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Writes the ASCII bytes of tag, with no length before them (checkSignature reads them back). */
	public static void writeTag(FileChannel channel, String tag) throws IOException {
		byte[] bytes = tag.getBytes(StandardCharsets.US_ASCII);
		write(channel, allocate(bytes.length).put(bytes));
	}

	public static void writeString(FileChannel channel, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// The prefix is the UTF-8 byte count, not the character count: "é" gets the length 2.
		write(channel, allocate(4 + bytes.length).putInt(bytes.length).put(bytes));
	}

	public static void writeDouble(FileChannel channel, double value) throws IOException {
		write(channel, allocate(8).putDouble(value));
	}

	public static void writeFloat(FileChannel channel, float value) throws IOException {
		write(channel, allocate(4).putFloat(value));
	}

	public static void writeInt(FileChannel channel, int value) throws IOException {
		write(channel, allocate(4).putInt(value));
	}

	public static void writeUnsignedInt(FileChannel channel, long value) throws IOException {
		// Only the low 32 bits are kept: 4294967295 is written as -1, and readUnsignedInt gives it
		// back.
		writeInt(channel, (int) value);
	}

	public static void writeShort(FileChannel channel, short value) throws IOException {
		write(channel, allocate(2).putShort(value));
	}

	public static void writeUnsignedShort(FileChannel channel, int value) throws IOException {
		// Only the low 16 bits are kept: 65535 is written as -1, and readUnsignedShort gives it
		// back.
		writeShort(channel, (short) value);
	}

	public static void writeByte(FileChannel channel, byte value) throws IOException {
		write(channel, allocate(1).put(value));
	}

	/**
	 * Every write is little-endian to match readBuffer.
	 */
	private static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void write(FileChannel channel, ByteBuffer buffer) throws IOException {
		// The flip after the puts makes exactly the written bytes the range to send. A write may
		// send only part of them, so it loops until the buffer is drained.
		buffer.flip();
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
	}

	public static byte[] copyRange(byte[] data, int from, int to) {
		// The end index is exclusive.
		return Arrays.copyOfRange(data, from, to);
	}

	/** A copy with the bytes in reverse order (little-endian file values to big-endian). */
	public static byte[] swapBytes(byte[] data) {
		// The whole array is reversed, so pass exactly the field's bytes: {1, 2, 3, 4} becomes {4,
		// 3, 2, 1}.
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			out[i] = data[data.length - 1 - i];
		}
		return out;
	}

	/** The big-endian int in the first four bytes; the other bytesTo* read big-endian too. */
	public static int bytesToInt(byte[] data) {
		// Only the first four bytes are read; a shorter array throws BufferUnderflowException.
		return ByteBuffer.wrap(data).getInt();
	}

	public static short bytesToShort(byte[] data) {
		return ByteBuffer.wrap(data).getShort();
	}

	public static long bytesToLong(byte[] data) {
		return ByteBuffer.wrap(data).getLong();
	}

	public static float bytesToFloat(byte[] data) {
		return ByteBuffer.wrap(data).getFloat();
	}

	public static double bytesToDouble(byte[] data) {
		return ByteBuffer.wrap(data).getDouble();
	}

	public static int shortToInt(short value) {
		// The value is sign-extended: (short) -1 gives -1. Use unsignedShort to get 65535.
		return value;
	}

	public static int unsignedShort(short value) {
		return value & 0xFFFF;
	}

	public static int unsignedByte(byte value) {
		return value & 0xFF;
	}

	/** UTF-16LE text of the whole array, up to the first NUL character. */
	public static String bytesToString(byte[] data) {
		String text = new String(data, StandardCharsets.UTF_16LE);
		// Everything from the first NUL on is dropped; without a NUL the whole text is kept.
		int end = text.indexOf('\0');
		return end < 0 ? text : text.substring(0, end);
	}

	/** UTF-16LE text of the first length bytes. */
	public static String readText(byte[] data, int length) {
		// The length counts bytes, two per character, so 6 gives three characters.
		return new String(data, 0, length, StandardCharsets.UTF_16LE);
	}

	/**
	 * The GUID in the first 16 bytes as "{xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx}": the first three
	 * fields are stored little-endian, the last eight bytes in order.
	 */
	public static String guidToString(byte[] data) {
		ByteBuffer b = ByteBuffer.wrap(data, 0, 16).order(ByteOrder.LITTLE_ENDIAN);
		// The masks stop the sign from spreading into the higher fields. The stored bytes 33 22 11
		// 00 give the first field 00112233.
		long high = (b.getInt() & 0xFFFFFFFFL) << 32 | (b.getShort() & 0xFFFFL) << 16 | (b.getShort() & 0xFFFFL);
		// The last eight bytes are read big-endian, as stored. An array shorter than 16 bytes
		// throws on wrap.
		return "{" + new UUID(high, b.order(ByteOrder.BIG_ENDIAN).getLong()) + "}";
	}

	/** ARGB pixels of an icon, four bytes each, stored as little-endian ints (B, G, R, A). */
	public static int[] toIntArray(byte[] data) {
		// Trailing bytes beyond a multiple of four are dropped.
		int[] pixels = new int[data.length / 4];
		// Little-endian order turns the bytes B G R A into the int 0xAARRGGBB, the ARGB layout of
		// Android colour ints.
		ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(pixels);
		return pixels;
	}

	/** An 8-byte time field of a record item, kept as read. */
	public static class BarrierStructure {
		public final long value;

		BarrierStructure(long value) {
			this.value = value;
		}
	}

	public static BarrierStructure readBarrierStructure(byte[] data) {
		// bytesToLong reads big-endian, and the data must hold at least 8 bytes.
		return new BarrierStructure(bytesToLong(data));
	}

	public static void log(String message) {
		Log.w("GeoUtils", message);
	}

	public static void log(Throwable error) {
		Log.w("GeoUtils", error);
	}

	/** Frees what it can after an allocation failed; it runs on loader threads, so it shows nothing. */
	public static void handleOutOfMemory(Context context, OutOfMemoryError error) {
		Log.w("GeoUtils", error);
		// System.gc is only a hint to the runtime; nothing here ensures memory is freed.
		System.gc();
	}

	/**
	 * Maps the channel read-only from its current position, size bytes or up to the end of the
	 * file, into a little-endian buffer.
	 */
	public static ByteBuffer mapFile(FileChannel channel, int size) throws IOException {
		long position = channel.position();
		// The length is clamped to the bytes left, so the map never runs past the end; at the end
		// of the file it maps 0 bytes. Mapping does not move the channel position.
		long length = Math.min(size, channel.size() - position);
		return channel.map(FileChannel.MapMode.READ_ONLY, position, length).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Reads an unsigned 32-bit value, two packed 16-bit words, as a long. */
	public static long readTimestamp(ByteBuffer buffer) {
		return buffer.getInt() & 0xFFFFFFFFL;
	}

	/** The time of a UTC date stored as days since 30 December 1899, with the time of day as fraction. */
	public static Date toDate(double days) {
		// 25569 days lie between the base day and the Unix epoch, so 25569.5 gives 43200000 ms.
		return new Date(Math.round((days - 25569.0) * 86400000.0));
	}

	/** CRC-32 of the whole file at path, or 0 when it cannot be read. */
	public static long fileChecksum(String path) {
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[8192];
		try (java.io.InputStream in = new java.io.FileInputStream(path)) {
			// The loop stops at -1, the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				crc.update(buffer, 0, n);
			}
		} catch (IOException e) {
			return 0;
		}
		return crc.getValue();
	}

	/** The screen in front: SplashActivity sets it at the start, other screens as they resume or open a dialog. */
	public static Activity activity;

	/**
	 * This is a static reference; detachActivity clears it when the screen closes.
	 */
	public static void onActivityResumed(Activity screen) {
		activity = screen;
	}

	public static void prepareDialog(Activity screen) {
		activity = screen;
	}

	/**
	 * Offers the files at the paths to other apps (mail, messengers, cloud storage): one send
	 * intent with their content URIs (the app's file provider) and the subject, in a chooser with
	 * the title.
	 */
	public static void shareFiles(Activity screen, ArrayList<String> paths, String title, String subject) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : paths) {
			// The authority must match a FileProvider declared for the package name plus ".files",
			// and the path must lie in its configured folders, or getUriForFile throws.
			uris.add(FileProvider.getUriForFile(screen, screen.getPackageName() + ".files", new File(path)));
		}
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
				.putExtra(Intent.EXTRA_SUBJECT, subject)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		screen.startActivity(Intent.createChooser(send, title));
	}

	/** Plays the default notification sound on the alarm stream. */
	public static void playAlarmSound(Context context) {
		android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(context,
				android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
		// getRingtone gives null when no sound can be loaded, and then nothing plays.
		if (ringtone != null) {
			// The sound plays at the alarm volume rather than the notification volume.
			ringtone.setStreamType(android.media.AudioManager.STREAM_ALARM);
			ringtone.play();
		}
	}

	private static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
			"S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

	/** The nearest of the 16 compass points to a direction in degrees, e.g. 100 gives "E". */
	public static String toCompassPoint(float degrees) {
		// Java's % keeps the sign, so -10 % 360 is -10; adding 360 and taking % again gives 350.
		double normalized = ((degrees % 360) + 360) % 360;
		// Each point covers 22.5 degrees, and % 16 folds a rounded 16 back to N: 350 / 22.5 =
		// 15.56, which rounds to 16 and gives N.
		return COMPASS_POINTS[(int) Math.round(normalized / 22.5) % 16];
	}

	/** Window setup shared by the app's screens: the screen stays on when the prevent-sleep setting is on. */
	public static void setupActivity(Activity activity) {
		// The method only adds the flag and never clears it.
		if (app.settings.SettingsStore.getInstance().isPreventSleep()) {
			activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * A duration in seconds as value-unit pairs separated by spaces, e.g. "2h 5m". The bits of parts
	 * choose the units shown: 8 days, 4 hours, 2 minutes, 1 seconds; the largest chosen unit takes
	 * what larger units would hold, and the smallest drops the rest. Leading units that are zero
	 * are left out unless showZeros is set; a duration of zero shows the smallest unit.
	 */
	public static String formatDuration(long seconds, byte parts, String days, String hours, String minutes,
			String secs, boolean showZeros) {
		long[] sizes = {86400, 3600, 60, 1};
		String[] units = {days, hours, minutes, secs};
		StringBuilder text = new StringBuilder();
		// The steps work on the magnitude; the sign goes once before the first unit shown.
		long rest = Math.abs(seconds);
		int last = -1;
		for (int i = 0; i < 4; i++) {
			// Bit 8 >> i matches the units largest first: i = 0 is days (8), i = 3 is seconds (1).
			// With parts 0 the result is an empty string.
			if ((parts & (8 >> i)) != 0) {
				last = i;
			}
		}
		// Units after the last chosen one are never visited, so their remainder is dropped, not
		// rounded.
		for (int i = 0; i <= last; i++) {
			if ((parts & (8 >> i)) == 0) {
				continue;
			}
			// The first chosen unit takes everything above it: with parts 6 (hours and minutes),
			// 90061 s gives 25 hours and 1 minute.
			long value = rest / sizes[i];
			rest -= value * sizes[i];
			// Leading zero units are left out, but zeros after the first shown unit are kept. The
			// last chosen unit always shows, so 0 seconds gives "0" followed by that unit.
			if (value != 0 || showZeros || text.length() > 0 || i == last) {
				text.append(text.length() > 0 ? " " : (seconds < 0 ? "-" : "")).append(value).append(units[i]);
			}
		}
		return text.toString();
	}

	/** The longitude in degrees brought into -180..180. */
	public static double normalizeLongitude(double longitude) {
		// The result lies from -180 inclusive to 180 exclusive: 190 gives -170, and 180 gives
		// -180.
		return longitude - 360 * Math.floor((longitude + 180) / 360);
	}

	/** A position stored as two doubles, latitude and then longitude in degrees (16 bytes). */
	public static GeoPoint readGeoPoint(ByteBuffer buffer) {
		// Latitude is read first because Java evaluates the arguments left to right.
		return new GeoPoint(buffer.getDouble(), buffer.getDouble());
	}

	public static GeoPoint readGeoPoint(FileChannel channel) throws IOException {
		return readGeoPoint(readBuffer(channel, 16));
	}

	/**
	 * Whether this product has the NOAA charts built in (bool resource noaaAvailable), so that the
	 * chart filter offers no switch for them.
	 */
	public static boolean isNoaaAvailable(Context context) {
		return context.getResources().getBoolean(R.bool.noaaAvailable);
	}

	/** Takes the application context from the screen in front (set by SplashActivity) for the helpers that need one. */
	public static void initialize() {
		// With no screen in front this does nothing and leaves context as it was.
		if (activity != null) {
			context = activity.getApplicationContext();
		}
	}

	/** True when the point (degrees) lies inside the box given by its edges in degrees; a NaN edge (no box) gives false. */
	public static boolean isInside(GeoPoint point, float west, float north, float east, float south) {
		// The comparisons are strict, so a point on an edge counts as outside, and any NaN edge
		// gives false. The box needs west below east: with west 170 and east -170 no point is
		// inside.
		return point.getLongitude() > west && point.getLongitude() < east
				&& point.getLatitude() < north && point.getLatitude() > south;
	}

	/** Pixels, unrounded, for a length in density-independent pixels. */
	public static double dpToPxExact(double dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/** Pixels for a size in a TypedValue unit (COMPLEX_UNIT_DIP, _SP, _MM, ...). */
	public static float applyDimension(Context context, int unit, float size) {
		return TypedValue.applyDimension(unit, size, context.getResources().getDisplayMetrics());
	}

	/** A line or symbol size in pixels, scaled by the user's text size setting. */
	public static float applyScale(float px) {
		// The size scales with fontScale, as in spToPixels: 10 px at scale 1.3 gives 13.
		return px * Resources.getSystem().getConfiguration().fontScale;
	}

	/** Marks the start of rendering a frame in the trace log. */
	public static void beginFrame() {
		Log.v("GeoUtils", "frame");
	}

	/** The box's width in micro-degrees of longitude, also across the antimeridian. */
	public static int lonSpan(app.geo.BoundingBox box) {
		int span = box.getEast() - box.getWest();
		// 360000000 is 360 degrees in micro-degrees: west 179000000 and east -179000000 give
		// 2000000. Equal edges give 0.
		return span < 0 ? span + 360000000 : span;
	}

	/** Logs the method that calls it: the weather code's trace point at the start of its steps. */
	public static void trace() {
		// Index 0 is trace itself, so index 1 is its caller.
		Log.d("GeoUtils", new Throwable().getStackTrace()[1].getMethodName());
	}

	/** A size in pixels grown with the user's font scale, as text sizes are. */
	public static float spToPixels(float size) {
		return size * Resources.getSystem().getConfiguration().fontScale;
	}

	/** Pixels for a length in density-independent pixels, unrounded. */
	public static double dpToPixelsDouble(double dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	/** Degrees of longitude from west to east, going east across the antimeridian when needed. */
	public static double lonSpan(double west, double east) {
		// West 170 and east -170 give 20, not -340. Equal edges give 0.
		return east >= west ? east - west : east - west + 360;
	}

	/** Whether the longitude lies from west to east, going east across the antimeridian when needed. */
	public static boolean isBetweenLongitudes(double longitude, double west, double east) {
		// West above east means the range crosses the antimeridian, so either side matches: 175
		// lies in 170..-170.
		return west <= east ? longitude >= west && longitude <= east : longitude >= west || longitude <= east;
	}

	/** Whether the device has a network connection. */
	public static boolean isNetworkAvailable(Context context) {
		android.net.NetworkInfo info = ((android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no network.
		return info != null && info.isConnected();
	}

	/** The text of a setting as it is stored: without surrounding white space. */
	public static String sanitize(String text) {
		// A null text throws NullPointerException.
		return text.trim();
	}

	/** True on a large screen (a tablet): the settings show the compact page set, some options are for phones only. */
	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size values are ordered, so both LARGE and XLARGE count as a tablet.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** True when the screen is wide enough for tablet layouts (600 dp and more on its shorter side). */
	public static boolean isTabletLayout(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** True when this edition offers no choice of waterway regions (R.bool.waterbodyHidden): all are used. */
	public static boolean isWaterbodyHidden(Context context) {
		return context.getResources().getBoolean(R.bool.waterbodyHidden);
	}

	/** A byte count for the user, in B, kB, MB or GB with one decimal, e.g. "12.5 MB". */
	public static String formatSize(long bytes) {
		// Below 1024 no decimal is shown: 1000 gives "1000 B".
		if (bytes < 1024) {
			return bytes + " B";
		}
		// unit is the power of 1024 and indexes "kMGTPE" from 1: 13107200 bytes gives unit 2, so
		// "12.5 MB". The default locale may print a decimal comma.
		int unit = (int) (Math.log(bytes) / Math.log(1024));
		return String.format(java.util.Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, unit), "kMGTPE".charAt(unit - 1));
	}

	/** Free bytes in the folder that the charts are kept in. */
	public static long getFreeSpace(Context context) {
		return ChartSettings.getOrCreate(context).getCurrentDir().file.getUsableSpace();
	}

	/** True when the shared storage that holds the app's data folders can be written. */
	public static boolean isStorageAvailable(Context context) {
		// MEDIA_MOUNTED means mounted with write access; a read-only mount gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Called as a screen closes: it is no longer the screen in front. */
	public static void detachActivity(Activity screen) {
		// It is cleared only while this screen is still the stored one, so a screen that has
		// already taken its place stays.
		if (activity == screen) {
			activity = null;
		}
	}

	/** Whether the two times fall on the same day in the device's time zone. */
	public static boolean isSameDay(Date a, Date b) {
		// Both calendars use the device's default time zone; matching the year and the day of year
		// means the same calendar day.
		java.util.Calendar ca = java.util.Calendar.getInstance(), cb = java.util.Calendar.getInstance();
		ca.setTime(a);
		cb.setTime(b);
		return ca.get(java.util.Calendar.YEAR) == cb.get(java.util.Calendar.YEAR)
				&& ca.get(java.util.Calendar.DAY_OF_YEAR) == cb.get(java.util.Calendar.DAY_OF_YEAR);
	}
}
