package app.core;

/**
 * A four-part file format version. The packed int holds one part per byte, the major part in the
 * top byte; the four-int constructor takes the parts from the lowest byte up.
 */
public class DbVersion implements Comparable<DbVersion> {
	private final int packed;

	public DbVersion(int packed) {
		this.packed = packed;
	}

	public DbVersion(int b0, int b1, int b2, int b3) {
		// Each part is masked to 0..255 so a larger or negative value cannot spill into the next
		// byte.
		this((b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24);
	}

	/** The version major.minor.build.revision. */
	public static DbVersion of(int major, int minor, int build, int revision) {
		// The parts are passed lowest byte first: of(1, 2, 3, 4) packs to 0x01020304.
		return new DbVersion(revision, build, minor, major);
	}

	/** The packed int, as stored in files. */
	public int toInt() {
		return packed;
	}

	public int getValue() {
		return packed;
	}

	@Override
	public int compareTo(DbVersion other) {
		// The comparison is unsigned, so a major part of 128 or more still sorts above smaller
		// ones.
		return Integer.compareUnsigned(packed, other.packed);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DbVersion && ((DbVersion) o).packed == packed;
	}

	@Override
	public int hashCode() {
		return packed;
	}

	@Override
	public String toString() {
		// The >>> shift keeps the major part within 0..255 even when the top bit is set.
		return (packed >>> 24) + "." + (packed >> 16 & 0xFF) + "." + (packed >> 8 & 0xFF) + "." + (packed & 0xFF);
	}
}
