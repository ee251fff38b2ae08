package check;

/**
 * State of the purchase being made: the product and its kind (0 a one-time product, else a
 * subscription) that launchPurchase sets, and the nonce the vendor server handed out for it, which
 * goes back with the signed purchase.
 */
public class ChartView {
    /**
     * One per process, made on first use; the synchronized getter keeps two threads from each
     * making one.
     */
    private static ChartView instance;
    /**
     * Start empty rather than null until a caller sets them.
     */
    private String nonce = "";
    private String payload = "";
    private int resultCode;

    public static synchronized ChartView getInstance() {
        if (instance == null) {
            instance = new ChartView();
        }
        return instance;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    /** Sets the product to buy (its store id) and its kind. */
    public void launchPurchase(String playId, int subType) {
        payload = playId;
        resultCode = subType;
    }

    /** The store id of the product to buy. */
    public String getPayload() {
        return payload;
    }

    /** The kind of the product to buy: 0 a one-time product, else a subscription. */
    public int getResultCode() {
        return resultCode;
    }
}
