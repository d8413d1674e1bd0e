// Stand-in for Play services' Api: names an API for GoogleApiClient.Builder.addApi; LocationServices.API is the only one.
package com.google.android.gms.common.api;

public final class Api {
    public Api() {
    }
}
