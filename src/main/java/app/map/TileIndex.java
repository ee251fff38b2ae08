package app.map;

/**
 * Table of the tiles of a chart over all mip map levels. Each entry stores
 * width, height, firstOffset, secondOffset, firstX, firstY, secondX, secondY.
 * Edge tiles get their actual, smaller size.
 */
public class TileIndex
{
	private class TileEntry
	{
		public long firstOffset = 0;
		public long secondOffset = 0;
		public int firstX = 0;
		public int firstY = 0;
		public int secondX = 0;
		public int secondY = 0;
		public int width = 0;
		public int height = 0;
	}

	private TileEntry[] entries = null;

	TileIndex()
	{

	}

	public int getCount()
	{
		return entries.length;
	}

	public int getTileHeight(int i)
	{
		return entries[i].height;
	}

	public long getSecondOffset(int i)
	{
		return entries[i].secondOffset;
	}

	public int getSecondY(int i)
	{
		return entries[i].secondY;
	}

	public int getSecondX(int i)
	{
		return entries[i].secondX;
	}

	public int getTileWidth(int i)
	{
		return entries[i].width;
	}

	/**
	 * Every tile starts at 256 by 256; then each level's last row and last column get the
	 * remaining size. Example: a 600 pixel wide level has 3 tiles across and the last is 600 -
	 * 2*256 = 88 wide. Needs tileCount to cover every level offset.
	 */
	public void build(int tileCount, MipLevels mipLevels)
	{
		entries = new TileEntry[tileCount];
		for (int i=entries.length-1; i>=0; i--) {
			entries[i] = new TileEntry();
			entries[i].width = 256;
			entries[i].height = 256;
		}
		for (int i=mipLevels.getLevelCount()-1; i>=0; i--) {
			// last row of the level
			int offset1 = mipLevels.getOffset(i)+(mipLevels.getTilesX(i)*(mipLevels.getTilesY(i)-1));
			for (int j=mipLevels.getTilesX(i)-1; j>=0; j--) {
				entries[offset1+j].height = mipLevels.getHeight(i)-((mipLevels.getTilesY(i)-1)*256);
			}
			// last column of the level
			int offset2 = mipLevels.getOffset(i)+mipLevels.getTilesX(i)-1;
			for (int j=mipLevels.getTilesY(i)-1; j>=0; j--) {
				entries[offset2].width = mipLevels.getWidth(i)-((mipLevels.getTilesX(i)-1)*256);
				// Steps one row down within the last column.
				offset2 += mipLevels.getTilesX(i);
			}
		}
	}

	public void setFirstEntry(int index, long offset, int posX, int posY)
	{
		entries[index].firstOffset = offset;
		entries[index].firstX = posX;
		entries[index].firstY = posY;
	}

	public void setSecondEntry(int index, long offset, int posX, int posY)
	{
		entries[index].secondOffset = offset;
		entries[index].secondX = posX;
		entries[index].secondY = posY;
	}
}
