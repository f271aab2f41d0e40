/*
 * Lets a client in the same process reach the service object directly, returning the instance
 * given at construction.
 */
package com.ak28.ahmed;

import android.os.Binder;

/**
 * Binder that hands a bound local client the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	public LocalBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
