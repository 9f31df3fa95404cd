/*
 * Callback handed the ListenerStats once loading them has finished.
 */
package com.mivorio.dev230101.app298726;

public interface ListenerStatsAsyncResponse {
	void onStatsLoaded(ListenerStats result);
}
