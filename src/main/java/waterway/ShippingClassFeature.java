package waterway;

/**
 * A ShippingClassFeature assigns a shipping class to a specific part of a fairway.
 *
 */
public class ShippingClassFeature extends NavigationFeature
{

    private final byte shippingClass;

    public ShippingClassFeature(long startEpoch, long endEpoch, byte shippingClass)
    {
        super(FeatureType.SHIPPINGCLASS, startEpoch, endEpoch);
        this.shippingClass = shippingClass;
    }

    public byte getShippingClass()
    {
        return shippingClass;
    }
}
