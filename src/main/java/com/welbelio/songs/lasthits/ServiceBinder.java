/*
 * Lets a client in the same process reach the service object through the Binder it gets when
 * binding.
 */
package com.welbelio.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the local services. It holds the service weakly, so a client that outlives the
 * service does not keep it in memory.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() may return null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
