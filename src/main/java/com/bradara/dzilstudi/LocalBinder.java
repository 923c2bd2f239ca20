package com.bradara.dzilstudi;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: a client in the same process takes the service
 * itself from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the same instance given to the constructor.
     */
    public T getService() {
        return service;
    }
}
