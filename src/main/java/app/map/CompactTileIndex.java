/*
 * Packs the per-tile data of a TileIndex into smaller entries. fillFrom stores the second offset
 * split into a low 32-bit word and a high byte, secondX plus secondY as id, and width and height
 * minus one. readEntry expands entry i into a TileRecord. fillFrom must run before getCount or
 * readEntry.
 */
package app.map;

/**
 * Compact copy of a TileIndex, holding per tile the 40 bit offset,
 * the position sum and the maximum x and y inside the tile.
 */
public class CompactTileIndex
{
	private class CompactTileEntry
	{
		public int id = 0;
		public long offsetLow = 0;
		public short offsetHigh = 0;
		public short maxX = 0;
		public short maxY = 0;
	}

	private CompactTileEntry[] entries;

	public int getCount()
	{
		return entries.length;
	}

	public void readEntry(int i, TileRecord tileRecord)
	{
		CompactTileEntry entry = entries[i];
		// Rebuilds the offset by shifting the high byte back 32 bits and ORing in the low word.
		// For example, high 0x01 and low 0x00000010 give 0x100000010.
		tileRecord.offset = ((long)entries[i].offsetHigh << 32) | entry.offsetLow;
		tileRecord.id = entry.id;
		// Width and height are stored minus one, so a 256-pixel tile is kept as 255 and restored
		// to 256 here.
		tileRecord.width = entry.maxX + 1;
		tileRecord.height = entry.maxY + 1;
		tileRecord.index = i;
	}

	public void fillFrom(TileIndex tileIndex)
	{
		int count = tileIndex.getCount();
		entries = new CompactTileEntry[count];
		for (int i=count-1; i>=0; i--) {
			entries[i] = new CompactTileEntry();
			entries[i].id = tileIndex.getSecondX(i) + tileIndex.getSecondY(i);
			long secondOffset = tileIndex.getSecondOffset(i);
			entries[i].offsetLow = 0xFFFFFFFFL & secondOffset;
			// Keeps only bits 32 to 39, so any offset of 2^40 or more loses its upper bits.
			entries[i].offsetHigh = (short)((secondOffset & 0xFF00000000L) >> 32);
			entries[i].maxY = (short)(tileIndex.getTileHeight(i)-1);
			entries[i].maxX = (short)(tileIndex.getTileWidth(i)-1);
		}
	}
}
