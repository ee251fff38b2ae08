package waterway;

/**
 * A PermitFeature signifies that you need specific permits for a specific region.
 *
 */
public class PermitFeature extends NavigationFeature
{

    private final String permitType;
    private final String permitOwner;

    public PermitFeature(long startEpoch, long endEpoch, String permitType, String permitOwner)
    {
        super(FeatureType.PERMIT, startEpoch, endEpoch);
        this.permitType = permitType;
        this.permitOwner = permitOwner;
    }

}
