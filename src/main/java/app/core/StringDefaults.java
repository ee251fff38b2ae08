package app.core;

/** String ids (R.string) of stored defaults: each constant is {@code static final int name = R.string.name;}. */
public final class StringDefaults {
    public static final int ownShipWidth = R.string.ownShipWidth;
    public static final int ownShipHeight = R.string.ownShipHeight;
    public static final int ownShipDepth = R.string.ownShipDepth;
    public static final int ownShipLength = R.string.ownShipLength;
    public static final int sounderOffsetKeel = R.string.sounderOffsetKeel;
    public static final int sounderOffsetSurface = R.string.sounderOffsetSurface;
    public static final int aisFilterDistance = R.string.aisFilterDistance;
    public static final int circleDistance = R.string.circleDistance;
}
