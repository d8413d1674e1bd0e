// Stand-in for the LeanCloud SDK's GenericObjectCallback: receives PaasClient's JSON answer or its failure.
package com.avos.avoscloud;

public abstract class GenericObjectCallback {

    public abstract void onSuccess(String content, AVException e);

    public abstract void onFailure(Throwable error, String content);
}
