package jibe.android.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.common.base.Optional;

/**
 * Connection to a service of this process; once connected it holds the bound service.
 */
public class LocalJibeServiceConnection<T extends JibeService> implements ServiceConnection {

    private final Class<T> serviceClass;
    private Optional<T> service = Optional.absent();

    public LocalJibeServiceConnection(Class<T> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Absent until connected and again after a disconnect.
     */
    public Optional<T> getService() {
        return service;
    }

    public Class<T> getServiceClass() {
        return serviceClass;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = Optional.of(serviceClass.cast(((LocalJibeServiceBinder) binder).getService()));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = Optional.absent();
    }
}
