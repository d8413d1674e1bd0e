// Stand-in for the Facebook SDK's FacebookSdk: holds the account the sign-in stand-ins answer with (no network).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    // The account a LoginButton click signs in; null id means no account, so a click is cancelled.
    public static String accountId;
    public static String accountEmail;
    public static String accountName;

    public static void setAccount(String id, String email, String name) {
        accountId = id;
        accountEmail = email;
        accountName = name;
    }

    public static void sdkInitialize(Context context) {
    }
}
