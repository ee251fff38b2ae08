/*
 * Keeps one process-wide registry of ServiceConnection objects bound through it, so that unbind
 * can find the exact connection stored for a caller. bind hands off to bindInternal, which may
 * refuse because of a package flag. Otherwise bindInternal records trackable connections in the
 * map before calling bindService, and removes the entry again if binding throws or returns false.
 * unbind unbinds the stored connection and drops it from the map; connections that are not tracked
 * are unbound directly. unbindQuietly swallows the exceptions unbindService can throw. Connections
 * of type zzt are never put in the map.
 */
package app.binding;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.common.wrappers.Wrappers;

import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public class ServiceConnectionTracker {

    /**
     * Guards only the creation of the singleton in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Volatile, so a thread that sees a non-null value also sees a fully constructed tracker under
     * double-checked locking.
     */
    @Nullable
    private static volatile ServiceConnectionTracker instance;
    /**
     * Each key is mapped to itself, and putIfAbsent keeps the first registration. The map holds
     * only connections whose bind is in progress or succeeded.
     */
    public ConcurrentHashMap<ServiceConnection, ServiceConnection> connections = new ConcurrentHashMap<>();

    private ServiceConnectionTracker() {
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both passed the outer check from creating two trackers.
     */
    public static ServiceConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ServiceConnectionTracker();
                }
            }
        }
        // Reads the volatile field once into a local, so the checked reference is the same one
        // that is returned.
        ServiceConnectionTracker instance = ServiceConnectionTracker.instance;
        Preconditions.checkNotNull(instance);
        return instance;
    }

    /**
     * Unbinding a connection that is not bound, or is already unbound, can throw. These exceptions
     * are ignored so that unbind can be called more than once without failing.
     */
    private static void unbindQuietly(Context context, ServiceConnection serviceConnection) {
        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException | IllegalStateException | NoSuchElementException unused) {
        }
    }

    /**
     * Returns true only when bindService accepted the binding. On a false result or a thrown
     * exception the tracked entry is removed, so the map never keeps a failed binding.
     */
    private final boolean bindInternal(Context context, String str, Intent intent, ServiceConnection serviceConnection, int i, boolean z, @Nullable Executor executor) {
        ComponentName component = intent.getComponent();
        if (component != null) {
            String packageName = component.getPackageName();
            "com.google.android.gms".equals(packageName);
            try {
                // If the target package's application flags have bit 2097152 set, the call returns
                // false before anything is bound or tracked. If the package is not installed,
                // NameNotFoundException is ignored and binding goes ahead.
                if ((Wrappers.packageManager(context).getApplicationInfo(packageName, 0).flags & 2097152) != 0) {
                    return false;
                }
            } catch (PackageManager.NameNotFoundException unused) {
            }
        }
        boolean bindServiceCompat;
        if (shouldTrack(serviceConnection)) {
            // The connection is registered before binding so that callbacks arriving during
            // bindService already find it tracked.
            ServiceConnection serviceConnection2 = this.connections.putIfAbsent(serviceConnection, serviceConnection);
            if (!(serviceConnection2 == null || serviceConnection == serviceConnection2)) {
                String.format("Duplicate binding with the same ServiceConnection: %s, %s, %s.", new Object[]{serviceConnection, str, intent.getAction()});
            }
            try {
                bindServiceCompat = bindServiceCompat(context, intent, serviceConnection, i, executor);
            } catch (Throwable th) {
                // The two-argument remove deletes the entry only if it still maps to this
                // connection. The original throwable is then rethrown unchanged.
                this.connections.remove(serviceConnection, serviceConnection);
                throw th;
            }
        } else {
            bindServiceCompat = bindServiceCompat(context, intent, serviceConnection, i, executor);
        }

        if (bindServiceCompat) {
            return true;
        }
        if (shouldTrack(serviceConnection)) {
            this.connections.remove(serviceConnection, serviceConnection);
        }
        return false;


    }

    private static boolean shouldTrack(ServiceConnection serviceConnection) {
        return !(serviceConnection instanceof zzt);
    }

    /**
     * On Android Q and later with an executor given, the executor overload is used so that
     * connection callbacks run on that executor. Otherwise the older three-argument form is used.
     */
    private static final boolean bindServiceCompat(Context context, Intent intent, ServiceConnection serviceConnection, int i, @Nullable Executor executor) {
        if (!PlatformVersion.isAtLeastQ() || executor == null) {
            return context.bindService(intent, serviceConnection, i);
        }
        return context.bindService(intent, i, executor, serviceConnection);
    }

    /**
     * For a tracked connection that is present, the stored value is unbound, and the finally block
     * removes the entry even if unbinding throws something not caught. In every other case the
     * given connection is unbound directly.
     */
    public void unbind(Context context, ServiceConnection serviceConnection) {
        if (shouldTrack(serviceConnection) && this.connections.containsKey(serviceConnection)) {
            try {
                unbindQuietly(context, this.connections.get(serviceConnection));
            } finally {
                this.connections.remove(serviceConnection);
            }
        } else {
            unbindQuietly(context, serviceConnection);
        }
    }


    public final boolean bind(Context context, String str, Intent intent, ServiceConnection serviceConnection, int i, @Nullable Executor executor) {
        return bindInternal(context, str, intent, serviceConnection, i, true, executor);
    }
}
