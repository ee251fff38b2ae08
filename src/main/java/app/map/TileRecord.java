package app.map;

/**
 * One tile of a chart as CompactTileIndex gives it out: where its data starts in the chart file,
 * how many bytes it has (id), its size in pixels and its index in the tile index.
 */
public class TileRecord
{
	public long offset;
	/**
	 * id holds the tile's byte count, not an identifier.
	 */
	public int id;
	public int width;
	public int height;
	public int index;
}
