package geometry;

import android.graphics.Point;

/**
 * Web Mercator tile system with 256-pixel tiles: the world at zoom z is a square of
 * 256 * 2^z pixels with its origin at the north-west corner.
 */
public class TileMath {
	public static final int TILE_SIZE = 256;
	private static final double EARTH_RADIUS = 6378137;
	/**
	 * The latitude at which the Mercator world becomes a square; toPixelXY clamps to it.
	 */
	private static final double MIN_LATITUDE = -85.05112878;
	private static final double MAX_LATITUDE = 85.05112878;

	public static int mapSize(int zoom) {
		// 256 << 22 = 2^30 still fits in an int. At zoom 23 the result turns negative.
		return TILE_SIZE << zoom;
	}

	/** Metres per pixel at the given latitude in degrees and zoom. */
	public static double groundResolution(double latitude, int zoom) {
		latitude = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
		// At the equator and zoom 0: 2 * pi * 6378137 / 256, about 156543 metres per pixel.
		return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / mapSize(zoom);
	}

	/** Pixel position of a latitude/longitude in degrees at the given zoom; fills and returns out. */
	public static Point toPixelXY(double latitude, double longitude, int zoom, Point out) {
		if (out == null) {
			out = new Point();
		}
		latitude = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
		longitude = clip(longitude, -180, 180);
		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(Math.toRadians(latitude));
		// 0 at the northern limit, 0.5 at the equator, 1 at the southern limit.
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		int size = mapSize(zoom);
		// Adding 0.5 rounds to the nearest pixel. Clipping keeps longitude 180 (x = 1) at pixel
		// size - 1.
		out.x = (int) clip(x * size + 0.5, 0, size - 1);
		out.y = (int) clip(y * size + 0.5, 0, size - 1);
		return out;
	}

	/** The tile that holds a pixel; fills and returns out. */
	public static Point toTile(int pixelX, int pixelY, Point out) {
		if (out == null) {
			out = new Point();
		}
		// Pixels are expected to be non-negative. Division truncates toward zero, so -1 would fall
		// in tile 0.
		out.x = pixelX / TILE_SIZE;
		out.y = pixelY / TILE_SIZE;
		return out;
	}

	private static double clip(double n, double min, double max) {
		return Math.min(Math.max(n, min), max);
	}
}
