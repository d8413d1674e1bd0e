// Stand-in for the LeanCloud SDK's AVErrorUtils: makes AVExceptions.
package com.avos.avoscloud;

public class AVErrorUtils {

    public static AVException createException(int code, String message) {
        return new AVException(code, message);
    }

    public static AVException createException(Throwable error, String content) {
        if (error instanceof AVException) {
            return (AVException) error;
        }
        return new AVException(AVException.OTHER_CAUSE, content != null ? content : String.valueOf(error));
    }
}
