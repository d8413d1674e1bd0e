// Stand-in for the LeanCloud SDK's SignUpCallback: told when the call is done, with an error or null.
package com.avos.avoscloud;

public abstract class SignUpCallback {

    public abstract void done(AVException e);
}
