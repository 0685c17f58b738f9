package com.landelor;

/**
 * Receives what a running chat produces.
 */
public interface ChatCallback<T> {
	void onMessage(T message);

	void onFinished();

	void onResult(int query, T result);
}
