/*
 * Gives each region one bit of an int mask and maps key and flag pairs from a fixed table to
 * region masks. Region2 indices 0 to 11 become bits through regionMask. The named masks,
 * allRegionsMask, inlandMask and the entries table are all built once during class initialization,
 * in that order. findEntryValue scans the table for the first row that matches a key and flag
 * value and returns its mask, or 0 when none matches. intersectRegions combines two masks by
 * keeping only the region bits that both contain.
 */
package waterway;

public class RegionMasks {

    public enum WwdMode { wwdAll, wwdPositive, wwdNegative, wwdForceLong }

    /**
     * The indices match declaration order, but regionMask reads getIndex rather than ordinal(), so
     * reordering the constants leaves every bit where it is. A new index must stay below 31 to
     * keep the mask a positive int.
     */
    public enum Region2 {
        NORTHSEA(0), WADDENSEA(1), IJSSELMEERANDMARKERMEER(2), INLANDNETHERLANDS(3),
        INLANDBELGIUMLUXEMBURG(4), INLANDGERMANY(5), INLANDFRANCE(6), INLANDGREATBRITAIN(7), BALTICSEA(8),
        INLANDDANMARK(9), INLANDSWEDEN(10), DONAU(11);

        Region2(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        private int index;
    }

    /**
     * Shifts 1 left by the region index: INLANDNETHERLANDS with index 3 gives 8, and DONAU with
     * index 11 gives 2048.
     */
    public static int regionMask(Region2 region) { return 1 << region.getIndex(); }

    /**
     * Static fields are initialized top to bottom, and these masks are not compile-time constants.
     * They must stay above allRegionsMask, inlandMask and entries, because if moved below, those
     * would read them as 0.
     */
    public static final int northSeaMask = regionMask(Region2.NORTHSEA);

    public static final int waddenSeaMask = regionMask(Region2.WADDENSEA);
    public static final int ijsselMeerMask = regionMask(Region2.IJSSELMEERANDMARKERMEER);
    public static final int inlandNetherlandsMask = regionMask(Region2.INLANDNETHERLANDS);
    public static final int inlandBelgiumMask = regionMask(Region2.INLANDBELGIUMLUXEMBURG);
    public static final int inlandGermanyMask = regionMask(Region2.INLANDGERMANY);
    public static final int inlandFranceMask = regionMask(Region2.INLANDFRANCE);
    public static final int inlandGreatBritainMask = regionMask(Region2.INLANDGREATBRITAIN);
    public static final int balticSeaMask = regionMask(Region2.BALTICSEA);
    public static final int inlandDenmarkMask = regionMask(Region2.INLANDDANMARK);
    public static final int inlandSwedenMask = regionMask(Region2.INLANDSWEDEN);
    public static final int donauMask = regionMask(Region2.DONAU);

    /**
     * Union of all twelve region bits: 1 + 2 + ... + 2048 = 4095, or 0xFFF.
     */
    public static final int allRegionsMask =
            northSeaMask | waddenSeaMask | ijsselMeerMask | inlandNetherlandsMask |
                    inlandBelgiumMask | inlandGermanyMask | inlandFranceMask | inlandGreatBritainMask |
                    balticSeaMask | inlandDenmarkMask | inlandSwedenMask | donauMask;

    /**
     * Every region bit except NORTHSEA, WADDENSEA, IJSSELMEERANDMARKERMEER and BALTICSEA: 4095 - 1
     * - 2 - 4 - 256 = 3832.
     */
    public static final int inlandMask = inlandNetherlandsMask |
            inlandBelgiumMask | inlandGermanyMask | inlandFranceMask | inlandGreatBritainMask |
            inlandDenmarkMask | inlandSwedenMask | donauMask;

    /**
     * One table row: the key to match, the flag value it requires (0 accepts any flags) and the
     * mask findEntryValue returns for it.
     */
    private static class RegionEntry {
        private RegionEntry(int key, int flags, int regionMask) {
            this.key = key;
            this.flags = flags;
            this.regionMask = regionMask;
        }
        int key;
        int flags;
        int regionMask;
    }

    /**
     * Rows are searched top to bottom and the first match wins, so order matters. A key may appear
     * with several flag values, each mapping to its own mask. A row with flags 0 matches any flags
     * for its key and hides every later row of that key. Of two rows with the same key and flags,
     * only the earlier is ever returned. Some rows combine masks: 196708 with flags 512 yields
     * inlandFranceMask | inlandGermanyMask = 64 | 32 = 96.
     */
    private static final RegionEntry[] entries = {
        new RegionEntry(196659,   4096, inlandNetherlandsMask),
        new RegionEntry(196675,      0, inlandNetherlandsMask),
        new RegionEntry(196684,      0, inlandNetherlandsMask),
        new RegionEntry(196693,      0, inlandNetherlandsMask),
        new RegionEntry(196699,      0, inlandNetherlandsMask),
        new RegionEntry(196705,      0, inlandNetherlandsMask),
        new RegionEntry(196711,      0, inlandNetherlandsMask),
        new RegionEntry(196717,      0, inlandNetherlandsMask),
        new RegionEntry(196756,      0, inlandNetherlandsMask),
        new RegionEntry(196651,      1, inlandNetherlandsMask),
        new RegionEntry(196664,      0, inlandNetherlandsMask),

        new RegionEntry(196660,      8, inlandBelgiumMask),
        new RegionEntry(196681,    256, inlandBelgiumMask),
        new RegionEntry(196690,    256, inlandBelgiumMask),
        new RegionEntry(196696,    256, inlandBelgiumMask),
        new RegionEntry(196702,    256, inlandBelgiumMask),
        new RegionEntry(196708,    256, inlandBelgiumMask),
        new RegionEntry(196714,    256, inlandBelgiumMask),
        new RegionEntry(196753,    256, inlandBelgiumMask),

        new RegionEntry(196673,     16, inlandFranceMask),
        new RegionEntry(196681,      8, inlandFranceMask),
        new RegionEntry(196690,      8, inlandFranceMask),
        new RegionEntry(196696,      8, inlandFranceMask),
        new RegionEntry(196702,      8, inlandFranceMask),
        new RegionEntry(196708,      8, inlandFranceMask),
        new RegionEntry(196714,      8, inlandFranceMask),
        new RegionEntry(196753,      8, inlandFranceMask),

        new RegionEntry(196678,     16, inlandFranceMask),
        new RegionEntry(196690,     16, inlandFranceMask),
        new RegionEntry(196696,     16, inlandFranceMask),
        new RegionEntry(196702,     16, inlandFranceMask),
        new RegionEntry(196708,     16, inlandFranceMask),
        new RegionEntry(196714,     16, inlandFranceMask),
        new RegionEntry(196753,     16, inlandFranceMask),

        new RegionEntry(196702,    512, inlandFranceMask),
        new RegionEntry(196708,    512, inlandFranceMask | inlandGermanyMask),
        new RegionEntry(196714,    512, inlandFranceMask | inlandGermanyMask),
        new RegionEntry(196753,    512, inlandFranceMask | inlandGermanyMask),

        new RegionEntry(196673,    128, inlandGermanyMask),
        new RegionEntry(196681,      1, inlandGermanyMask),
        new RegionEntry(196690,      1, inlandGermanyMask),
        new RegionEntry(196696,      1, inlandGermanyMask),
        new RegionEntry(196702,      1, inlandGermanyMask),
        new RegionEntry(196708,      1, inlandGermanyMask),
        new RegionEntry(196714,      1, inlandGermanyMask),
        new RegionEntry(196753,      1, inlandGermanyMask),


        new RegionEntry(196678,      2, inlandGermanyMask),
        new RegionEntry(196681,      2, inlandGermanyMask),
        new RegionEntry(196690,      2, inlandGermanyMask),
        new RegionEntry(196696,      2, inlandGermanyMask),
        new RegionEntry(196702,      2, inlandGermanyMask),
        new RegionEntry(196708,      2, inlandGermanyMask),
        new RegionEntry(196714,      2, inlandGermanyMask),
        new RegionEntry(196753,      2, inlandGermanyMask),


        new RegionEntry(196681,      4, inlandGermanyMask),
        new RegionEntry(196690,      4, inlandGermanyMask),
        new RegionEntry(196696,      4, inlandGermanyMask),
        new RegionEntry(196702,      4, inlandGermanyMask),
        new RegionEntry(196708,      4, inlandGermanyMask),
        new RegionEntry(196714,      4, inlandGermanyMask),
        new RegionEntry(196753,      4, inlandGermanyMask),


        new RegionEntry(196681,     32, inlandGermanyMask),
        new RegionEntry(196702,    512, inlandGermanyMask),


        new RegionEntry(196690,     32, donauMask),
        new RegionEntry(196690,     64, donauMask),
        new RegionEntry(196690,    128, donauMask),

        new RegionEntry(196702,     32, donauMask),
        new RegionEntry(196702,     64, donauMask),
        new RegionEntry(196702,    128, donauMask),


        new RegionEntry(196708,     32, donauMask),
        new RegionEntry(196708,     64, donauMask),
        new RegionEntry(196708,    128, donauMask),


        new RegionEntry(196714,     32, donauMask),
        new RegionEntry(196714,     64, donauMask),
        new RegionEntry(196714,    128, donauMask),

        new RegionEntry(196753,     32, donauMask),
        new RegionEntry(196753,     64, donauMask),
        new RegionEntry(196753,    128, donauMask),

        new RegionEntry(196772,      0, inlandNetherlandsMask),

        new RegionEntry(196769,    256, inlandBelgiumMask),

        new RegionEntry(196769,      8, inlandFranceMask),
        new RegionEntry(196769,     16, inlandFranceMask),
        new RegionEntry(196769,    512, inlandFranceMask | inlandGermanyMask),

        new RegionEntry(196769,      1, inlandGermanyMask),
        new RegionEntry(196769,      2, inlandGermanyMask),
        new RegionEntry(196769,      4, inlandGermanyMask),

        new RegionEntry(196769,     32, donauMask),
        new RegionEntry(196769,     64, donauMask),
        new RegionEntry(196769,    128, donauMask),

        new RegionEntry(196782,      0, inlandNetherlandsMask),

        new RegionEntry(196779,    256, inlandBelgiumMask),

        new RegionEntry(196779,      8, inlandFranceMask),
        new RegionEntry(196779,     16, inlandFranceMask),
        new RegionEntry(196779,    512, inlandFranceMask | inlandGermanyMask),

        new RegionEntry(196779,      1, inlandGermanyMask),
        new RegionEntry(196779,      2, inlandGermanyMask),
        new RegionEntry(196779,      4, inlandGermanyMask),

        new RegionEntry(196779,     32, donauMask),
        new RegionEntry(196779,     64, donauMask),
        new RegionEntry(196779,    128, donauMask)
    };

    /**
     * Returns the mask of the first row whose key equals key and whose flags equal flags or are 0.
     * Example: key 196681 with flags 8 skips the row with flags 256 and stops at the next one,
     * returning inlandFranceMask, 64. An unknown key yields 0, the empty mask, as does a known key
     * with no row for that flag value and no 0 row.
     */
    public static int findEntryValue(int key, int flags) {
        int result = 0;
        for (RegionEntry entry : entries) {
            if (entry.key == key) {
                if (entry.flags == flags || entry.flags == 0) {
                    result = entry.regionMask;
                    break;
                }
            }
        }
        return result;
    }

    // The regions present in both masks.

    public static int intersectRegions(int regionFlags, int today) {
        int newMask = 0;
        if ((regionFlags & northSeaMask) == northSeaMask && (today & northSeaMask) == northSeaMask) newMask |= northSeaMask;
        if ((regionFlags & waddenSeaMask) == waddenSeaMask && (today & waddenSeaMask) == waddenSeaMask) newMask |= waddenSeaMask;
        if ((regionFlags & ijsselMeerMask) == ijsselMeerMask && (today & ijsselMeerMask) == ijsselMeerMask) newMask |= ijsselMeerMask;
        if ((regionFlags & inlandNetherlandsMask) == inlandNetherlandsMask && (today & inlandNetherlandsMask) == inlandNetherlandsMask) newMask |= inlandNetherlandsMask;
        if ((regionFlags & inlandBelgiumMask) == inlandBelgiumMask && (today & inlandBelgiumMask) == inlandBelgiumMask) newMask |= inlandBelgiumMask;
        if ((regionFlags & inlandGermanyMask) == inlandGermanyMask && (today & inlandGermanyMask) == inlandGermanyMask) newMask |= inlandGermanyMask;
        if ((regionFlags & inlandFranceMask) == inlandFranceMask && (today & inlandFranceMask) == inlandFranceMask) newMask |= inlandFranceMask;
        if ((regionFlags & inlandGreatBritainMask) == inlandGreatBritainMask && (today & inlandGreatBritainMask) == inlandGreatBritainMask) newMask |= inlandGreatBritainMask;
        if ((regionFlags & balticSeaMask) == balticSeaMask && (today & balticSeaMask) == balticSeaMask) newMask |= balticSeaMask;
        if ((regionFlags & inlandDenmarkMask) == inlandDenmarkMask && (today & inlandDenmarkMask) == inlandDenmarkMask) newMask |= inlandDenmarkMask;
        if ((regionFlags & inlandSwedenMask) == inlandSwedenMask && (today & inlandSwedenMask) == inlandSwedenMask) newMask |= inlandSwedenMask;
        if ((regionFlags & donauMask) == donauMask && (today & donauMask) == donauMask) newMask |= donauMask;
        return newMask;
    }
}
