package check;

/**
 * State of the purchase being made: the nonce the vendor server handed out for it, which goes
 * back with the signed purchase.
 */
public class ChartView {
    private static ChartView instance;
    private String nonce = "";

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
}
