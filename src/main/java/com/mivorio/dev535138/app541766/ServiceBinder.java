package com.mivorio.dev535138.app541766;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that AudioService and AudioCacheService hand to the screens that bind to them. It holds
 * the service weakly, so a screen that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
