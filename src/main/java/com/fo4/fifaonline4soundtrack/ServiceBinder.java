/*
 * Wraps a service in a binder that holds it only weakly, so reference.get() returns null once the
 * service has been garbage collected.
 */
package com.fo4.fifaonline4soundtrack;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder handed out by onBind: clients read the service through reference.get(). The weak
 * reference keeps a binder a client still holds from pinning a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<T>(service);
	}
}
