/*
 * Declares a custom permission name as a nested string constant.
 */
package zesty.pinout;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE = "com.wei.android.beginning.permission.MAPS_RECEIVE";
    }
}
