/*
 * The service sits behind a WeakReference, so service.get() returns null once it has been
 * collected, and clients must check for that.
 */
package com.mivorio.dev781143.app1025426;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
