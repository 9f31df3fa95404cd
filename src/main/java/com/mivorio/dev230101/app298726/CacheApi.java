/*
 * Declares the callback told when a cached item's status changes.
 */
package com.mivorio.dev230101.app298726;

public interface CacheApi {
	interface Listener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
