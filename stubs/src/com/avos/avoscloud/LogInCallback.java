// Stand-in for the LeanCloud SDK's LogInCallback: receives the logged-in user, or an error.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {

    public abstract void done(T user, AVException e);

    @SuppressWarnings("unchecked")
    public void internalDone(AVUser user, AVException e) {
        done((T) user, e);
    }
}
