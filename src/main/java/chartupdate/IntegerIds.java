package chartupdate;

import com.seltefen.dkwregio_fm14.R;

/** Integer resource ids (R.integer): each constant is {@code static final int name = R.integer.name;}. */
public final class IntegerIds {
    /**
     * Resource ids, not the numbers: read each value, such as the route capacity, with
     * Resources.getInteger(id).
     */
    public static final int product_code = R.integer.product_code;
    public static final int routeCapacity = R.integer.routeCapacity;
    public static final int waypointCapacity = R.integer.waypointCapacity;
    public static final int wingpsActCodeUniqueSpecialFeatureId = R.integer.wingpsActCodeUniqueSpecialFeatureId;
    public static final int product_list_standard = R.integer.product_list_standard;
    public static final int product_list_type = R.integer.product_list_type;
}
