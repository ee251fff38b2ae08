package check;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the store's answer to an inventory query: product details by product id, and no purchase. */
public class Inventory {
    private final Map<String, SkuDetails> details = new HashMap<>();

    void addSkuDetails(SkuDetails sku) {
        details.put(sku.getSku(), sku);
    }

    public boolean hasDetails(String sku) {
        return details.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    /** Nothing is bought at the stand-in store. */
    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
