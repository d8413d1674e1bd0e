// Stand-in for the LeanCloud SDK's GetCallback: receives a fetched object, or an error.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {

    public abstract void done(T object, AVException e);
}
