package jibe.android.service;

import android.os.Binder;

/**
 * Hands the bound service itself to a connection in the same process.
 */
public class LocalJibeServiceBinder extends Binder {

    private final JibeService service;

    public LocalJibeServiceBinder(JibeService service) {
        this.service = service;
    }

    public JibeService getService() {
        return service;
    }
}
