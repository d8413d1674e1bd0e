/*
 * Binds the in-app billing service, checks that API version 3 supports inapp items, lists owned
 * purchases and runs the buy flow, reporting each outcome to a listener as an IabResult.
 * startSetup must be called, and its listener must report success, before the other calls, since
 * they use the mService that onServiceConnected sets. Inventory queries read the service on a new
 * thread and post the result back to the thread that called queryInventoryAsync. A purchase starts
 * in launchPurchaseFlow, which stores the request code and listener, and ends when the activity
 * passes its result to handleActivityResult. Both paths keep only purchases that verify accepts.
 */
package zesty.pinout.appinbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to the Google Play In-app Billing service (API version 3) for "inapp" items: binds it,
 * reads the owned purchases, starts a purchase and reads its result. Purchases count only when
 * their signature verifies against the app's public key.
 */
public class IabHelper {
    /**
     * Response codes as the service returns them. result maps them to messages, and IabResult
     * counts only 0 as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Negative codes for local failures, kept apart from the service's non-negative codes so that
     * both fit in one IabResult.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The application context, so binding and unbinding go through one context that outlives any
     * activity that built the helper.
     */
    private final Context mContext;
    private final String mPublicKeyBase64;
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * mRequestCode and mPurchaseListener describe the one purchase in flight. A second
     * launchPurchaseFlow replaces them, so only the last flow's result is delivered.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context.getApplicationContext();
        mPublicKeyBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }

    /**
     * Binding is asynchronous. The listener hears from onServiceConnected once the service is up,
     * or at once with BILLING_UNAVAILABLE if bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // A null service, as asInterface returns for a null binder, is reported as
                    // billing unavailable instead of being called.
                    response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // ServiceConnection callbacks arrive on the main thread, so the listener is called
                // there.
                listener.onIabSetupFinished(result(response));
            }

            public void onServiceDisconnected(ComponentName name) {
                // Only the reference is dropped. The connection stays registered, so dispose still
                // unbinds it.
                mService = null;
            }
        };

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService needs, and means only
        // that package's service can answer.
        intent.setPackage("com.android.vending");
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            // Clearing the connection keeps dispose from unbinding a connection that was never
            // bound.
            mServiceConn = null;
            listener.onIabSetupFinished(result(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
        }
    }

    /**
     * Can be called more than once: after the first call mServiceConn is null, so nothing is
     * unbound again. A pending purchase listener is dropped, so a later handleActivityResult
     * returns false.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // The service is read once, on the calling thread. The worker uses this copy even if
        // dispose or a disconnect clears mService in the meantime.
        final IInAppBillingService service = mService;
        // The Handler binds to the calling thread's Looper, so that thread needs one, as the main
        // thread has. The listener runs on that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult r;
                try {
                    // On failure the inventory may already hold purchases from earlier pages, and
                    // the listener receives it along with the failure result.
                    r = result(queryPurchases(service, inventory));
                } catch (RemoteException e) {
                    r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    r = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = r;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases. Each Bundle gives parallel lists of purchase JSON and
     * signatures, plus a continuation token. Returns the first non-OK response code, BAD_RESPONSE
     * if a list is missing, or OK once a page has no token. Example: page one carries a token and
     * page two none, so two calls are made and the verified purchases from both pages are added.
     */
    private int queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        String token = null;
        do {
            Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (data == null || signatures == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < data.size(); i++) {
                // A purchase that fails verification is logged and skipped rather than reported,
                // so the result can still be OK.
                if (verify(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i)));
                } else {
                    logDebug("Purchase signature verification failed, not added: " + data.get(i));
                }
            }
            token = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(token));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * The service call runs on the caller's thread. A non-OK response from getBuyIntent is
     * reported at once with a null purchase. Otherwise the purchase screen starts, and its outcome
     * arrives through handleActivityResult with the same requestCode.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                logDebug("Unable to buy item " + sku + ", response: " + response);
                listener.onIabPurchaseFinished(result(response), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the intent starts, so the result, which comes back through the
            // activity after this method returns, finds them.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Undoes the store above, so a later result with this request code is not also handed
            // to the listener.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Returns false for results that are not this helper's (another request code, or no flow
     * pending) so the caller can handle them. Otherwise it takes the pending listener once and
     * always reports to it. RESULT_OK with response 0 needs present, verified and parseable data.
     * RESULT_OK with another response passes that code on. RESULT_CANCELED becomes USER_CANCELLED,
     * and any other resultCode becomes UNKNOWN_PURCHASE_RESPONSE.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the callback, so the same flow cannot be reported twice and the listener
        // may start a new flow.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
            return true;
        }

        // If getExtras returns null, getResponseCode reads it as OK.
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Purchase purchase = null;
        IabResult result;
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchase data or signature.");
            } else if (!verify(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new Purchase(purchaseData);
                    result = result(BILLING_RESPONSE_RESULT_OK);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            result = result(response);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    // A missing RESPONSE_CODE means OK; the service sends it as an Integer (or a Long).
    private static int getResponseCode(Bundle bundle) {
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Example: a Long of 7 gives 7 through intValue, while a String value gives
        // IABHELPER_BAD_RESPONSE.
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Codes outside the switch, such as VERIFICATION_FAILED or a service code of 5, get the
     * message "Billing error" but keep their code.
     */
    private static IabResult result(int response) {
        String message;
        switch (response) {
            case BILLING_RESPONSE_RESULT_OK: message = "OK"; break;
            case BILLING_RESPONSE_RESULT_USER_CANCELED: message = "User canceled"; break;
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: message = "Billing unavailable"; break;
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: message = "Item unavailable"; break;
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: message = "Item already owned"; break;
            case IABHELPER_REMOTE_EXCEPTION: message = "Remote exception during billing"; break;
            case IABHELPER_BAD_RESPONSE: message = "Bad response from billing service"; break;
            default: message = "Billing error"; break;
        }
        return new IabResult(response, message);
    }

    // SHA1withRSA over the purchase JSON, with the app's base64 X.509 public key.
    private boolean verify(String data, String signature) {
        try {
            // A new Signature and key are built on every call, so the worker thread in
            // queryInventoryAsync and the main thread share no verifier state.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKeyBase64, Base64.DEFAULT))));
            // The JSON string is hashed exactly as given, so it must reach here unchanged from the
            // service's response.
            sig.update(data.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
