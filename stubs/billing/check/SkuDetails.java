package check;

/**
 * Stand-in for the store's details of a product. The stand-in store knows a product only by its
 * id: that is its title, and it has no description or price.
 */
public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return "";
    }

    public String getPrice() {
        return "";
    }
}
