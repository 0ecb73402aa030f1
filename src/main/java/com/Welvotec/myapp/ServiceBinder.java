/*
 * Wraps a service in a Binder for local binding; a client calls serviceReference.get() and must
 * handle null once the service is gone.
 */
package com.Welvotec.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak so that a client kept alive
 * after the service is destroyed does not keep the service too.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
