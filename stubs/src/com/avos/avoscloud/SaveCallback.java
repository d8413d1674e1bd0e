// Stand-in for the LeanCloud SDK's SaveCallback: told when the call is done, with an error or null.
package com.avos.avoscloud;

public abstract class SaveCallback {

    public abstract void done(AVException e);
}
