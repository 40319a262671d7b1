/*
 * Wraps a service in a Binder so that clients in the same process can reach it. serviceRef.get()
 * returns null once the service has been collected.
 */
package com.privomex.Wisin;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's own services. Clients in this process cast it back and take the
 * service from serviceRef. The reference is weak, so a client holding the binder does not keep a
 * destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
