/*
 * A navigation feature of type VHFSECTOR that passes its two long bounds to NavigationFeature and
 * adds a sector name and a channel number, both fixed at construction.
 */
package waterway;

public class VhfSector extends NavigationFeature {

    private final String sectorName;
    private final int channel;

    public VhfSector(long fletcherStart, long fletcherEnd, String sectorName, int channel) {
        super(FeatureType.VHFSECTOR, fletcherStart, fletcherEnd);
        this.sectorName = sectorName;
        this.channel = channel;
    }

    public String getSectorName() {
        return sectorName;
    }

    public int getChannel() {
        return channel;
    }
}
