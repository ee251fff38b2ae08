/*
 * Navigation feature of type VHFREPORT that gives a channel and text for traffic in one direction
 * or both.
 */
package waterway;

/**
 * A VhfReport tells which VHF channel to use, depending on the direction of travel
 *
 */
public class VhfReport extends NavigationFeature
{

    /**
     * Fairway.getVhfReport accepts BOTH for either direction of travel, POSITIVE only when its
     * reversed flag is true and NEGATIVE only when it is false.
     */
    public enum VhfDirection
    {
        NEGATIVE, BOTH, POSITIVE
    }

    private final String text;
    private final int channel;
    private final VhfDirection direction;

    public VhfReport(long startEpoch, long endEpoch, VhfDirection vhfDirection, String vhfText, int vhfChannel)
    {
        super(FeatureType.VHFREPORT, startEpoch, endEpoch);
        this.text = vhfText;
        this.channel = vhfChannel;
        this.direction = vhfDirection;
    }

    public String getText()
    {
        return text;
    }

    public int getChannel()
    {
        return channel;
    }

    public VhfDirection getDirection()
    {
        return direction;
    }
}
