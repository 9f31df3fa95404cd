package com.mivorio.dev230101.app298726;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no Context.
 */
public final class ConnectionUtils {
	private ConnectionUtils() {
	}

	/**
	 * True when some network interface other than the loopback is up.
	 */
	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while ((interfaces != null) && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}
