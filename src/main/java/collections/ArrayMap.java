/*
 * Backs the Map interface with the array storage inherited from SimpleArrayMap. Entry, key and
 * value views all come from one lazily built MapCollections adapter, whose callbacks read this
 * map's mArray and mSize and call its own put, removeAt, setValueAt and clear. The views therefore
 * work on this map's current state, so a change made through a view lands in this map, and later
 * changes to the map show through the views.
 */
package collections;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * {@link Map} view on top of the array storage of {@link SimpleArrayMap}.
 */
public class ArrayMap<K, V> extends SimpleArrayMap<K, V> implements Map<K, V> {
    /**
     * Null until getCollections first runs. After that the same adapter serves every entrySet,
     * keySet and values call.
     */
    MapCollections<K, V> collections;
    
    public ArrayMap() {
        super();
    }
    
    private MapCollections<K, V> getCollections() {
        // The adapter is created once, and later calls return the cached instance.
        if (collections == null) {
            collections = new MapCollections<K, V>() {
                @Override
				protected void colClear() {
                    ArrayMap.this.clear();
                }

                @Override
				protected Object colGetEntry(int index, int offset) {
                    // Each entry takes two adjacent array slots, so entry 3 with offset 1 reads
                    // mArray[7].
                    return ArrayMap.this.mArray[(index<<1) + offset];
                }

                @Override
				protected Map<K, V> colGetMap() {
                    return ArrayMap.this;
                }

                @Override
				protected int colGetSize() {
                    return ArrayMap.this.mSize;
                }

                @Override
				protected int colIndexOfKey(Object key) {
                    return ArrayMap.this.indexOfKey(key);
                }

                @Override
				protected int colIndexOfValue(Object value) {
                    return ArrayMap.this.indexOfValue(value);
                }

                @Override
				protected void colPut(K key, V value) {
                    ArrayMap.this.put(key, value);
                }

                @Override
				protected void colRemoveAt(int offset) {
                    ArrayMap.this.removeAt(offset);
                }

                @Override
				protected V colSetValue(int offset, V newValue) {
                    return ArrayMap.this.setValueAt(offset, newValue);
                }

            };
        }
        return collections;
    }

    @Override
	public Set<Map.Entry<K, V>> entrySet() {
        return getCollections().getEntrySet();
    }

    @Override
	public Set<K> keySet() {
        return getCollections().getKeySet();
    }
    
    /**
     * Delegates to MapCollections.removeAllHelper with this map and returns whatever it reports.
     */
    public boolean removeKeys(Collection<?> collection) {
    	return MapCollections.removeAllHelper(this, collection);
    }

    @Override
	public void putAll(Map<? extends K, ? extends V> map) {
        // Storage grows once, for the worst case, before the loop. For example, 4 current entries
        // and 3 incoming ones reserve room for 7, even when some incoming keys are already
        // present.
        ensureCapacity(mSize + map.size());
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
    }
    
    @Override
	public Collection<V> values() {
        return getCollections().getValues();
    }


    public ArrayMap(int capacity) {
        super(capacity);
    }
}
