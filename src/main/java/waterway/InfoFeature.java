package waterway;

/**
 * An InfoFeature is a navigation feature with a description that tells what the feature is
 *
 */
public class InfoFeature extends NavigationFeature
{

    private final String description;

    public InfoFeature(long startEpoch, long endEpoch, String description)
    {
        super(FeatureType.INFORMATION, startEpoch, endEpoch);
        this.description = description;
    }
}
