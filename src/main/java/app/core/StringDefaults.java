/*
 * Gives named int aliases of R.string resource ids, each field equal to the generated id of the
 * same name. The fields hold ids, not texts: a caller turns one into its string with
 * Context.getString or Resources.getString.
 */
package app.core;

/** String ids (R.string) of stored defaults: each constant is {@code static final int name = R.string.name;}. */
public final class StringDefaults {
    /**
     * These ids name string resources, so a stored default such as a size or an offset comes back
     * as text that the caller must parse itself.
     */
    public static final int ownShipWidth = R.string.ownShipWidth;
    public static final int ownShipHeight = R.string.ownShipHeight;
    public static final int ownShipDepth = R.string.ownShipDepth;
    public static final int ownShipLength = R.string.ownShipLength;
    public static final int sounderOffsetKeel = R.string.sounderOffsetKeel;
    public static final int sounderOffsetSurface = R.string.sounderOffsetSurface;
    public static final int aisFilterDistance = R.string.aisFilterDistance;
    public static final int circleDistance = R.string.circleDistance;
    /**
     * The one-letter fields keep the names of their ids as they stand; renaming a field here does
     * not rename the resource it points to.
     */
    public static final int z = R.string.z;
    public static final int y = R.string.y;
    public static final int w = R.string.w;
    public static final int p = R.string.p;
    public static final int E = R.string.E;
    public static final int A = R.string.A;
    public static final int q = R.string.q;
    public static final int o = R.string.o;
    public static final int x = R.string.x;
    public static final int outOfMemory = R.string.outOfMemory;
    public static final int placeholderName = R.string.placeholderName;
    public static final int calibrating = R.string.calibrating;
    public static final int state2 = R.string.state2;
    public static final int state3 = R.string.state3;
    public static final int hintLine1 = R.string.hintLine1;
    public static final int hintLine2 = R.string.hintLine2;
    public static final int tooMany = R.string.tooMany;
}
