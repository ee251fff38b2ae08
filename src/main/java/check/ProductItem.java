package check;

/**
 * A row of the shop: the store's details of a product with the vendor's image, details page,
 * article number, kind (subType 0 a one-time product, else a subscription) and place in the list,
 * and whether it is owned and renews itself. An item made from an article number alone has no
 * store details (the row for entering a licence number).
 */
public class ProductItem {
    private final SkuDetails details;
    private final String image;
    private final String link;
    private final String artNr;
    private final int subType;
    private final int sortOrder;
    private final boolean owned;
    private final boolean autoRenewing;

    public ProductItem(SkuDetails details, String image1, String image2, String link, String artNr, int subType,
                       int sortOrder, boolean owned, boolean autoRenewing) {
        this.details = details;
        // An empty first image falls back to the second; a null first one throws
        // NullPointerException.
        this.image = image1.isEmpty() ? image2 : image1;
        this.link = link;
        this.artNr = artNr;
        this.subType = subType;
        this.sortOrder = sortOrder;
        this.owned = owned;
        this.autoRenewing = autoRenewing;
    }

    public ProductItem(String artNr) {
        // No store details: getPlayId, getTitle, getDescription and getStatusText throw
        // NullPointerException on this item. Its kind is 0 and its place 9999.
        this(null, "", "", "", artNr, 0, 9999, false, false);
    }

    /** The vendor's article number. */
    public String getSku() {
        return artNr;
    }

    /** The product's id at the store. */
    public String getPlayId() {
        // Needs store details, which are null for an item made from an article number alone.
        return details.getSku();
    }

    public String getTitle() {
        return details.getTitle();
    }

    public String getDescription() {
        return details.getDescription();
    }

    /** What a product that is not owned shows: its price. */
    public String getStatusText() {
        return details.getPrice();
    }

    /** The image's address; the second image stands in when the first is missing. */
    public String getImage() {
        return image;
    }

    /** The address of the product's details page, or "". */
    public String getLink() {
        return link;
    }

    public int getSubType() {
        return subType;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    /** True when the product is owned: bought, or subscribed to. */
    public boolean isSubscription() {
        return owned;
    }

    /** True when an owned subscription renews itself (the user manages it at the store). */
    public boolean isOwned() {
        return autoRenewing;
    }
}
