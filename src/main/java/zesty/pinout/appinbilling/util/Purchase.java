package zesty.pinout.appinbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the purchase JSON the billing service returns.
 */
public class Purchase {
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mPurchaseToken;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        mPurchaseToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
