/*
 * Holds one distance range [start, end] of a fairway with its speed limit, navigation features and
 * an optional managed area. Fairway's lookups test the range inclusively at both ends, and
 * Fairway.buildPoints reads currentSpeed and fills startIndex and endIndex, which stay -1 until
 * then.
 */
package waterway;

import java.util.ArrayList;

/**
 * The FairwaySegment represents a section of a fairway.
 * A Fairway consists of nodes
 * Between the nodes are fairway segments
 * To the segments, the speed limit, shipping class and aids are assigned
 *
 */
public class FairwaySegment
{

    private ArrayList<NavigationFeature> features = new ArrayList<>();
    /**
     * Derived from CURRENT features in addFeature; 0 until one is added.
     */
    float currentSpeed = 0.0f;
    int startIndex = -1;
    int endIndex = -1;
    private final double end;
    private final double start;
    private final Fairway fairway;
    private ManagedArea area;
    final float speedLimit;

    public FairwaySegment(Fairway newFairway, double segStart, double segEnd, float speedLimit)
    {
        end = segEnd;
        start = segStart;
        fairway = newFairway;
        area = null;
        this.speedLimit = speedLimit;
    }

    /**
     * Keeps every feature; for a CURRENT one, currentSpeed becomes its speed when reversed and the
     * negated speed otherwise, so 0.5 not reversed gives -0.5, and a later CURRENT feature
     * replaces the value.
     */
    public void addFeature(NavigationFeature feature)
    {
        features.add(feature);
        if (feature.getType() == NavigationFeature.FeatureType.CURRENT)
        {
            CurrentFeature current = (CurrentFeature) feature;
            boolean reverse = current.isReverse();
            float speed = current.getSpeed();
            currentSpeed = reverse ? speed : -speed;
        }
    }

    public NavigationFeature getFeature(int index)
    {
        return features.get(index);
    }

    public int getFeatureCount()
    {
        return features.size();
    }

    public int getStartIndex()
    {
        return startIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    public double getEnd()
    {
        return end;
    }

    public double getStart()
    {
        return start;
    }

    public Fairway getFairway()
    {
        return fairway;
    }

    public ManagedArea getArea()
    {
        return area;
    }

    public void setArea(ManagedArea area)
    {
        this.area = area;
    }

}
