package check;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a Google Play purchase record (billing is not rebuilt): the kind of product, the
 * signed purchase data (Play's JSON) and the signature that the vendor server checks.
 */
public class Purchase {
    private final String itemType;
    private final String signedData;
    private final String signature;

    /**
     * Unlike the Play helper's Purchase, this does not parse the signed data, so data that is not
     * JSON is not refused.
     */
    public Purchase(String itemType, String signedData, String signature) {
        this.itemType = itemType;
        this.signedData = signedData;
        this.signature = signature;
    }

    /** "inapp" for a one-time product, "subs" for a subscription. */
    public String getItemType() {
        return itemType;
    }

    public String getSignedData() {
        return signedData;
    }

    public String getSignature() {
        return signature;
    }

    /** True for a subscription that renews itself: the "autoRenewing" flag of the signed data. */
    public boolean isAutoRenewing() {
        try {
            return new JSONObject(signedData).optBoolean("autoRenewing");
        } catch (JSONException e) {
            return false;
        }
    }
}
