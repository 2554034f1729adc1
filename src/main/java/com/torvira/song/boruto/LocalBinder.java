package com.torvira.song.boruto;

import android.os.Binder;

/** The binder a local service returns from onBind, giving bound clients (in the same process)
 * the service itself.
 */
public class LocalBinder<T> extends Binder {

	private final T	service;

	public LocalBinder(T service) {
		this.service = service;
	}

	/** @return T The service this binder belongs to. */
	public T getService() {
		return service;
	}
}
