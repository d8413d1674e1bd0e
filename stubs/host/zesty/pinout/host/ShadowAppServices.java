// Stand-in for the Android system's part in binding the app's own services (Robolectric binds none).
package zesty.pinout.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Binding a service that the app's manifest declares creates it on the first bind (onCreate) and
 * hands its onBind binder to the connection on the main looper, as Android does. Other binds go to
 * Robolectric as before. Use with @Config(shadows = ShadowAppServices.class).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowAppServices extends ShadowContextImpl {
    private static final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private static Object process;   // the application whose services are running

    @Implementation
    @Override
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        final ComponentName component = intent.getComponent();
        Class<? extends Service> type = ownService(component);
        if (type == null) {
            return super.bindService(intent, connection, flags);
        }
        if (process != RuntimeEnvironment.getApplication()) {
            running.clear();
            process = RuntimeEnvironment.getApplication();
        }
        ServiceController<? extends Service> controller = running.get(component.getClassName());
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(component.getClassName(), controller);
        }
        final IBinder binder = controller.get().onBind(intent);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(component, binder));
        return true;
    }

    /** The app's process ends: its bound services are unbound and destroyed. */
    public static void stopAll() {
        List<ServiceController<? extends Service>> controllers = new ArrayList<>(running.values());
        running.clear();
        for (ServiceController<? extends Service> controller : controllers) {
            controller.unbind().destroy();
        }
    }

    private static Class<? extends Service> ownService(ComponentName component) {
        if (component == null || !RuntimeEnvironment.getApplication().getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(component, 0);
            return Class.forName(component.getClassName()).asSubclass(Service.class);
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            return null;
        }
    }
}
