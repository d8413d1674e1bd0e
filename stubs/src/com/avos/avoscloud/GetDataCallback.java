// Stand-in for the LeanCloud SDK's GetDataCallback: receives an AVFile's bytes, or an error.
package com.avos.avoscloud;

public abstract class GetDataCallback {

    public abstract void done(byte[] data, AVException e);
}
