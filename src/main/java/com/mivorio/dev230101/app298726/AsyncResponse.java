/*
 * A one-method callback that is handed a single result of type T.
 */
package com.mivorio.dev230101.app298726;

public interface AsyncResponse<T> {
	void onResult(T result);
}
