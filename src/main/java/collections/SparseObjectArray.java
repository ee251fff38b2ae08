/*
 * Maps int keys to objects with two parallel arrays whose first size slots hold keys in ascending
 * order, found by binary search. Removal only marks a slot with a tombstone; gc later squeezes
 * those slots out in order, and each index-based method and size() runs it first, so indexes count
 * live entries only. get and put search without compacting, which lets put reuse a tombstoned
 * slot.
 */
package collections;

public class SparseObjectArray<E> implements Cloneable {
    /**
     * A private sentinel compared by identity, so no stored value can be mistaken for a removal
     * mark.
     */
    private static final Object TOMBSTONE = new Object();
    private int size;
    private boolean needsCompaction = false;
    private int[] keys;
    private Object[] values;
    
    public SparseObjectArray() {
	    this(10);
    }
    
    /**
     * Stable in-place compaction: keys [2,5,9] with 5 removed become [2,9] with size 2, and each
     * vacated value slot is nulled to drop its reference.
     */
    private void gc() {
	    final int n = this.size;
	    final int[] keys = this.keys;
	    final Object[] values = this.values;
	    int j = 0;
	    for (int i = 0; i < n; ++i) {
	        final Object val = values[i];
	        if (val != TOMBSTONE) {
		        if (i != j) {
		            keys[j] = keys[i];
		            values[j] = val;
		            values[i] = null;
		        }
        		++j;
	        }
	    }
	    this.needsCompaction = false;
	    this.size = j;
    }
    
    public void clear() {
	    final int n = this.size;
	    final Object[] values = this.values;
	    // Only values are nulled, to release references; keys past size are never read.
	    for (int i = 0; i < n; ++i) {
	        values[i] = null;
	    }
	    this.size = 0;
	    this.needsCompaction = false;
    }
    
    @SuppressWarnings({ "unchecked" })
    @Override
    public SparseObjectArray<E> clone() {
	    SparseObjectArray<E> clone = null;
	    try {
	        clone = (SparseObjectArray<E>)super.clone();
	        // The arrays are copied so the clone's puts and removals leave this map alone, while
	        // the stored values themselves are shared.
	        clone.keys = this.keys.clone();
	        clone.values = this.values.clone();
	    }
	    catch (CloneNotSupportedException cnse) {
	        // Cannot happen because the class implements Cloneable.
	        throw new AssertionError(cnse);
	    }
	    return clone;
    }
    
    public E get(final int key) {
	    return this.getOrDefault(key, null);
    }
    
    @SuppressWarnings({ "unchecked" })
    public E getOrDefault(final int key, final E valueIfKeyNotFound) {
        // A tombstoned slot keeps its key, so the search can hit it and must then report not
        // found.
        final int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0) {
	        final Object value = this.values[i];
	        if (value != TOMBSTONE) {
		        return (E)value;
	        }
        }
        return valueIfKeyNotFound;
    }
    
    public int indexOfKey(final int key) {
	    if (this.needsCompaction) {
	        this.gc();
	    }
	    return ArrayHelpers.binarySearch(this.keys, this.size, key);
    }
    
    public int keyAt(int index) {
	    if (this.needsCompaction) {
	        this.gc();
	    }
	    // index must lie in 0..size()-1, counted over the compacted arrays.
	    return this.keys[index];
    }
    
    public void put(final int key, final E value) {
	    int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
	    // An exact hit overwrites the value, which also revives a tombstoned key.
	    if (i >= 0) {
	        this.values[i] = value;
	    }
	    else {
	        // A negative search result is the complement of the insertion point, which ~ recovers
	        // here.
	        i = ~i;
	        // Reusing a tombstone at the insertion point keeps order: keys [2,5,9] with 5 removed,
	        // put(4) writes slot 1, giving [2,4,9] with no shifting.
	        if (i < this.size && this.values[i] == TOMBSTONE) {
		        this.keys[i] = key;
		        this.values[i] = value;
	        }
	        else {
		        // Compacting only when full may free room and avoid growing; the insertion point
		        // moves, so it is searched again.
		        if (this.needsCompaction && this.size >= this.keys.length) {
		            this.gc();
		            i = ~ArrayHelpers.binarySearch(this.keys, this.size, key);
		        }
		        if (this.size >= this.keys.length) {
		            final int n = ArrayHelpers.idealArraySize(this.size + 1);
		            final int[] nkeys = new int[n];
		            final Object[] nvalues = new Object[n];
		            System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
		            System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
		            this.keys = nkeys;
		            this.values = nvalues;
		        }
		        // Shifts the tail right by one slot to open position i.
		        if (this.size - i != 0) {
		            System.arraycopy(this.keys, i, this.keys, i + 1, this.size - i);
		            System.arraycopy(this.values, i, this.values, i + 1, this.size - i);
		        }
		        this.keys[i] = key;
		        this.values[i] = value;
		        ++this.size;
	        }
	    }
    }

    public void remove(final int key) {
        final int i = ArrayHelpers.binarySearch(this.keys, this.size, key);
        if (i >= 0 && this.values[i] != TOMBSTONE) {
	        this.values[i] = TOMBSTONE;
	        this.needsCompaction = true;
        }
    }

    public int size() {
	    if (this.needsCompaction) {
	        this.gc();
	    }
	    return this.size;
    }
    
    @SuppressWarnings({ "unchecked" })
    public E valueAt(final int index) {
	    if (this.needsCompaction) {
	        this.gc();
	    }
	        
	    return (E)this.values[index]; 
    }
    
    @Override
    public String toString() {
	    // size() compacts first, so the loop over this.size sees live entries only.
	    if (this.size() <= 0) {
	        return "{}";
	    }
	    StringBuilder buffer = new StringBuilder(28 * this.size);
	    buffer.append('{');
	    for (int i = 0; i < this.size; ++i) {
	        if (i > 0) {
		        buffer.append(", ");
	        }
	        final int key = this.keyAt(i);
	        buffer.append(key);
	        buffer.append('=');
	        final Object value = this.valueAt(i);
	        // A map holding itself prints a marker instead of recursing without end.
	        if (value != this) {
		        buffer.append(value);
	        }
	        else {
		        buffer.append("(this Map)");
	        }
	    }
	    buffer.append('}');
	    return buffer.toString();
	}
    
    public SparseObjectArray(int capacity) { 
        // Zero capacity uses shared empty arrays, which the first put replaces by growing.
        if (capacity == 0) {
            this.keys = ArrayHelpers.EMPTY_INTS;
            this.values = ArrayHelpers.EMPTY_OBJECTS;
        }
        else {
	        capacity = ArrayHelpers.idealArraySize(capacity);
	        this.keys = new int[capacity];
	        this.values = new Object[capacity];
        }
    }
}
