/*
 * Runs one Google Play in-app billing session for an activity. The constructor starts helper
 * setup, and a successful setup queries the owned items. With a product id it launches a purchase
 * of that item. With a null id it restores the highest owned upgrade, checking full-kit items
 * before the pro kit. A successful purchase or restore writes a row to a cloud IAP table and
 * stores the kit level and its feature map on the current cloud user and in UserMgr; a restore
 * also sends a broadcast. The helper is disposed and set to null after setup, query or purchase
 * failures and after a recognised purchase. Callbacks test it for null so they stop once it is
 * disposed.
 */
package zesty.pinout.appinbilling.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import java.util.List;
import java.util.Map;

import zesty.pinout.database.CloudDBComposition;
import zesty.pinout.database.UserMgr;

public class AppInBilling {
    private static final String BASE64_ENCODED_PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    /**
     * Product ids for the three upgrade paths. Restore checks them in the order Basic2Full,
     * Pro2Full, Basic2Pro.
     */
    public static final String SKU_Basic2Pro = "p_b2p";
    public static final String SKU_Basic2Full = "p_b2f";
    public static final String SKU_Pro2Full = "p_p2f";

    /**
     * Intent action broadcast after a restore succeeds.
     */
    public static final String Notify_PurchaseRestored = "zesty.pinout.appinbilling.util.AppInBilling.Notify_PurchaseRestored";

    /**
     * Selects the numeric transactionState stored in the IAP row: Purchase gives 1, Restore gives
     * 3.
     */
    enum TransactionState {
        Purchase,
        Restore
    }

    /**
     * destroy sets this to null. The listeners test it to tell whether the session is still live.
     */
    public IabHelper mHelper;
    private final Activity mActivity;
    private final String mSku;
    private final int mPurchaseFinishResultCode;

    /**
     * A null sku selects restore mode. resultCode is passed as the request code of the purchase
     * flow.
     */
    public AppInBilling(Activity activity, String sku, int resultCode) {
        mActivity = activity;
        mSku = sku;
        mPurchaseFinishResultCode = resultCode;

        mHelper = new IabHelper(mActivity, BASE64_ENCODED_PUBLIC_KEY);
        mHelper.enableDebugLogging(true);

        // Setup is asynchronous. The inventory query, and any purchase after it, start only once
        // setup succeeds.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    showComplainDialog("Problem setting up in-app billing: " + result);
                    destroy();
                    return;
                }

                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Can be called more than once: after the first call mHelper is null and later calls do
     * nothing.
     */
    public void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    private void showComplainDialog(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setPositiveButton("OK", null);
        bld.create().show();
    }

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Ignores the result if destroy has already run.
            if (mHelper != null) {

                if (result.isFailure()) {
                    showComplainDialog("Failed to query inventory: " + result);
                    destroy();
                    return;
                }

               // Owned product ids. They are only used to detect an empty inventory in restore
               // mode.
               List<String> suks = inventory.getAllOwnedSkus();

                if (mSku != null) {
                    // Purchase mode: the requested product id is also passed as the developer
                    // payload.
                    mHelper.launchPurchaseFlow(mActivity, mSku, mPurchaseFinishResultCode, mPurchaseFinishedListener, mSku);
                }
                else {
                    // In restore mode, an empty inventory ends the session.
                    if (suks.size() == 0) {
                        showComplainDialog("No purchase records");
                        destroy();
                    }
                    else {
                        // The highest tier is checked first. For example, owning both Basic2Full
                        // and Basic2Pro restores kit 2, not kit 1.
                        Purchase gasPurchase = inventory.getPurchase(SKU_Basic2Full);

                        if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                            // A user already at kit 2 has nothing to restore, and gets the same
                            // message as for an empty inventory.
                            if (UserMgr.gKit == 2) {
                                showComplainDialog("No purchase records");
                            }
                            else {
                                updateFeatures(2);
                                savePurchaseRecord(gasPurchase.getSku(), gasPurchase.getOrderId(), TransactionState.Restore);
                                sendBroadCastPurchaseRestored();
                                showComplainDialog("Full kit is restored");
                            }
                        }
                        else {
                            gasPurchase = inventory.getPurchase(SKU_Pro2Full);

                            if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                                if (UserMgr.gKit == 2) {
                                    showComplainDialog("No purchase records");
                                }
                                else {
                                    updateFeatures(2);
                                    savePurchaseRecord(gasPurchase.getSku(), gasPurchase.getOrderId(), TransactionState.Restore);
                                    sendBroadCastPurchaseRestored();
                                    showComplainDialog("Full kit is restored");
                                }
                            }
                            else {
                                gasPurchase = inventory.getPurchase(SKU_Basic2Pro);

                                if (gasPurchase != null && verifyDeveloperPayload(gasPurchase)) {
                                    // Only a user already at exactly kit 1 counts as having the
                                    // pro kit restored.
                                    if (UserMgr.gKit == 1) {
                                        showComplainDialog("No purchase records");
                                    }
                                    else {
                                        updateFeatures(1);
                                        savePurchaseRecord(gasPurchase.getSku(), gasPurchase.getOrderId(), TransactionState.Restore);
                                        sendBroadCastPurchaseRestored();
                                        showComplainDialog("Pro kit is restored");
                                    }
                                }
                                else {
                                    showComplainDialog("No purchase records");
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            // On success this takes no action. On failure it shows the consume result.
            if (mHelper != null) {
                if (result.isSuccess()) {
                }
                else {
                    showComplainDialog("Error while consuming: " + result);
                }
            }
        }
    };

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new  IabHelper.OnIabPurchaseFinishedListener() {

        public void onIabPurchaseFinished(IabResult result, Purchase purchase)  {

            // A result that arrives after disposal stops here. destroy is a no-op at this point
            // because mHelper is already null.
            if (mHelper == null) {
                destroy();
                return;
            }

            if (result.isFailure()) {
                showComplainDialog("Error purchasing: " + result);
                destroy();
                return;
            }

            // The record is saved before the product id is checked, so an unrecognised id is still
            // logged, with state 1.
            savePurchaseRecord(purchase.getSku(), purchase.getOrderId(), TransactionState.Purchase);

            // Both upgrades that end at the full kit map to kit 2. Basic2Pro maps to kit 1.
            if (purchase.getSku().equals(SKU_Basic2Full) || purchase.getSku().equals(SKU_Pro2Full)) {
                updateFeatures(2);
            }
            else if (purchase.getSku().equals(SKU_Basic2Pro)) {
                updateFeatures(1);
            }
            else {
                showComplainDialog("Error: Invalid app-in billing item.");
                return;
            }

            destroy();
        }
    };

    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        return true;
    }

    private void sendBroadCastPurchaseRestored() {
        Intent intent = new Intent(Notify_PurchaseRestored);
        mActivity.sendBroadcast(intent);
    }

    /**
     * Applies a kit level to both the cloud user and UserMgr. Any value other than 1 or 2 returns
     * before anything changes.
     */
    public void updateFeatures(int kit) {
        Map<String, Integer> features = null;

        // 1 = pro kit, 2 = full kit
        switch (kit) {
            case 1: {
                features = CloudDBComposition.MakeProKitFeatures();
                break;
            }
            case 2: {
                features = CloudDBComposition.MakeFullKitFeatures();
                break;
            }
            default : return;
        }

        // Needs a signed-in user, because the result is used directly without a null check.
        AVUser user = AVUser.getCurrentUser();
        user.put("features", features);
        user.put("kit", kit);
        UserMgr.SetFeatures(features);
        UserMgr.gKit = kit;
        // The local copy is saved at once. The cloud save runs in the background, and if it fails
        // only a toast is shown; the local change stays in place.
        UserMgr.Save(mActivity);

        user.saveInBackground(new SaveCallback() {
            public void done(AVException e) {
                if (e == null) {
                    return;
                }

                Toast.makeText(mActivity, "Error: Save upgraded information to cloud DB.", Toast.LENGTH_LONG).show();
                return;
            }
        });
    }

    private void savePurchaseRecord(String productIdentifier, String transactionIdentifier, TransactionState transactionState) {
        // Defaults to 1 for Purchase. Only Restore changes it to 3.
        int state = 1;

        switch (transactionState) {
            case Restore: {
                state = 3;
                break;
            }
        }

        // Each call adds a new IAP row that links the device installation, the user, the product
        // id and the order id. It is saved in the background with no callback.
        AVObject avObject = new AVObject("IAP");
        avObject.put("installation", AVInstallation.getCurrentInstallation());
        avObject.put("user", AVUser.getCurrentUser());
        avObject.put("productIdentifier", productIdentifier);
        avObject.put("transactionIdentifier", transactionIdentifier);
        avObject.put("transactionState", state);
        avObject.saveInBackground();
    }
}
