/*
 * Holds one tile's zoom level, x and y position, and raw bytes.
 */
package app.tiles;

public class TileData {
	public int zoom;
	public int x;
	public int y;
	public byte[] bytes;
}
