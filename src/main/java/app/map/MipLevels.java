/*
 * Builds a mip chain where each level's size is the full size divided by a power of two, rounded
 * up. Each level is split into 256-pixel tiles, and each level's first tile index is recorded
 * within one running count. The getters read the array built by computeLevels, so they throw if
 * called before it or after clear.
 */
package app.map;

public class MipLevels {

	private class MipLevel {
		public int width = 0;
		public int height = 0;
		public int tilesX = 0;
		public int tilesY = 0;
		public int offset = 0;
	}

	private long ceilDiv(long x, long y) {
		long result = x / y;
		if (x % y > 0) {
			result++;
		}
		return result;
	}

	private MipLevel[] levels;

	MipLevels() {
		clear();
	}

	public void clear() {
		levels = null;
	}

	public int getLevelCount() {
		return levels.length;
	}

	public int getOffset(int level) {
		return levels[level].offset;
	}

	public int getHeight(int level) {
		return levels[level].height;
	}

	public int getTilesX(int level) {
		return levels[level].tilesX;
	}

	public int getTilesY(int level) {
		return levels[level].tilesY;
	}

	public int getWidth(int level) {
		return levels[level].width;
	}

	// A level count of -1 derives the count from the larger dimension
	public int computeLevels(int levelCount, int width, int height) {
		// For example, a larger side of 1000 gives levels 1000, 500, and so on down to 2 and 1,
		// eleven in all.
		if (levelCount == -1) {
			long tempWidth = Math.max(width, height);
			levelCount = 1;
			while (tempWidth > 1) {
				tempWidth = ceilDiv(Math.max(width, height), 1 << levelCount);
				levelCount++;
			}
		}
		MipLevel mipLevel;
		levels = new MipLevels.MipLevel[levelCount];
		int result = 0;
		for (int i = 0; i < levelCount; i++) {
			long divisor = 1 << i;
			levels[i] = new MipLevel();
			levels[i].width = (int)ceilDiv(width, divisor);
			levels[i].height = (int)ceilDiv(height, divisor);
			levels[i].tilesX = (int)ceilDiv(levels[i].width, 256);
			levels[i].tilesY = (int)ceilDiv(levels[i].height, 256);
			mipLevel = levels[i];
			// For example, a 600 by 300 image has 3 by 2 tiles at offset 0, then 2 by 1 tiles at
			// offset 6.
			mipLevel.offset = result;
			result += (mipLevel.tilesX * mipLevel.tilesY);
		}
		return result;
	}

}
