package com.mivevio.thebestmaherzainoffline;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, giving in-process clients the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
