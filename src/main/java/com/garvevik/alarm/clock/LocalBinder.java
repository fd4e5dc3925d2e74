/*
 * Gives clients in the same process a weak handle on a service.
 */
package com.garvevik.alarm.clock;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for in-process clients; the service is held weakly so a client cannot keep it alive.
 */
public class LocalBinder<T> extends Binder {

    /**
     * get() returns null once the service has been collected, so clients must check for null.
     */
    final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
