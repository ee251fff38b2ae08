/*
 * Gives the app code short names for integer resource ids: timing intervals, circle count, and
 * product, map, module and update identifiers.
 */
package app.core;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class Dimens {
    /**
     * Each constant is a resource id, not the number itself, so read the value with
     * Resources.getInteger(id).
     */
    public static final int trackInterval = R.integer.trackInterval;
    public static final int screenUpdateInterval = R.integer.screenUpdateInterval;
    public static final int numberOfCircles = R.integer.numberOfCircles;
    public static final int productId = R.integer.productId;
    public static final int mapId = R.integer.mapId;
    public static final int mapIndex = R.integer.mapIndex;
    public static final int defaultProductId = R.integer.defaultProductId;
    public static final int alternateProductId = R.integer.alternateProductId;
    public static final int moduleId = R.integer.moduleId;
    /**
     * project_id, product_code and update_code keep the resources' own snake_case names.
     */
    public static final int project_id = R.integer.project_id;
    public static final int product_code = R.integer.product_code;
    public static final int update_code = R.integer.update_code;
}
