// Stand-in for the LeanCloud SDK's RequestPasswordResetCallback: told when the call is done, with an error or null.
package com.avos.avoscloud;

public abstract class RequestPasswordResetCallback {

    public abstract void done(AVException e);
}
