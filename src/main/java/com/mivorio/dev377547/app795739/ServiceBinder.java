/*
 * A Binder that carries a weak reference to the service, so holding the binder does not keep the
 * service object alive.
 */
package com.mivorio.dev377547.app795739;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; get() returns null once the service is gone.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceReference;

	public ServiceBinder (T service)
	{
		serviceReference = new WeakReference<> (service);
	}
}
