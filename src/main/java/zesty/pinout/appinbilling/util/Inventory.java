/*
 * Holds the purchases IabHelper verified, keyed by SKU, so a second purchase with the same SKU
 * replaces the first. getAllOwnedSkus returns a fresh list, and getPurchase returns null for an
 * SKU not held.
 */
package zesty.pinout.appinbilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<String>(mPurchases.keySet());
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
