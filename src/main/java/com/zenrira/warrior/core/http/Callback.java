/*
 * Receives the outcome of an asynchronous request: parsed data or an error code.
 */
package com.zenrira.warrior.core.http;

public interface Callback<T> {

	void onSuccess(T data);

	void onError(int errno, String message, Throwable e);
}
