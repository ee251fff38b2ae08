/*
 * Keeps an ordered chain of fairway items, each placed at the running total of earlier lengths,
 * alongside a separate list of navigation features added by addSegment.
 */
package waterway;

import java.util.ArrayList;
import java.util.UUID;

public class StructureChain {

    public StructureChain(UUID eternalId, String name, boolean isFixedChain) {
        this.id = eternalId;
        this.length = 0.0;
        this.fixed = isFixedChain;
        this.name = name;
        this.segments = new ArrayList<>();
        this.items = new ArrayList<>();
    }

    public void addSegment(NavigationFeature s) {
        segments.add(s);
    }

    // Append the item to the chain. The item gets the chain as its parent,
    // its index within the chain and its length position within the chain
    public void appendItem(Fairway item) {
        items.add(item);
        // setTrack gets the length before this item's own length is added: items of length 10 then
        // 5 start at 0 and 10, and the chain length ends at 15. indexOf returns the first equal
        // element, so appending an item twice repeats its first index.
        item.setTrack(this, items.indexOf(item), length);
        this.length += item.getLength();
    }

    public void refresh() {
        items.size();
    }

    public NavigationFeature getSegment(int n) {
        return segments.get(n);
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public boolean isFixed() {
        return this.fixed;
    }

    public final String getName() {
        return name;
    }

    public Fairway getItem(int n) {
        return items.get(n);
    }

    public int getItemCount() {
        return items.size();
    }

    private final UUID id;
    private double length;

    private final boolean fixed;
    private final String name;

    private ArrayList<NavigationFeature> segments;
    private ArrayList<Fairway> items;

}
