package com.mivorio.dev230101.app298726;

// SKELETON: to be written by the cache helper.
public final class ConnectionUtils {
	public static boolean isConnected() {
		return true;
	}
}
