package app.core;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class Dimens {
    public static final int trackInterval = R.integer.trackInterval;
    public static final int screenUpdateInterval = R.integer.screenUpdateInterval;
    public static final int numberOfCircles = R.integer.numberOfCircles;
    public static final int productId = R.integer.productId;
    public static final int mapId = R.integer.mapId;
    public static final int mapIndex = R.integer.mapIndex;
}
