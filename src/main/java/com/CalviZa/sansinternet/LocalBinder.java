/*
 * Clients call serviceRef.get() and must handle null once the service has been collected.
 */
package com.CalviZa.sansinternet;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client holding the binder
 * does not keep a destroyed service alive.
 */
public class LocalBinder<S> extends Binder {
	final WeakReference<S> serviceRef;

	public LocalBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
