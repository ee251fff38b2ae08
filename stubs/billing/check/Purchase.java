package check;

/**
 * Stand-in for a Google Play purchase record (billing is not rebuilt): the signed purchase data
 * and the signature that the vendor server checks.
 */
public class Purchase {
    private final String signedData;
    private final String signature;

    public Purchase(String signedData, String signature) {
        this.signedData = signedData;
        this.signature = signature;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getSignature() {
        return signature;
    }
}
