package zesty.pinout.appinbilling.util;

/**
 * The outcome of a billing operation: a Play billing response code (0 is OK) or one of the
 * negative IabHelper codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return mMessage + " (response: " + mResponse + ")";
    }
}
