/*
 * Reports network availability by scanning this device's network interfaces for one that is up and
 * not loopback; no host is contacted.
 */
package com.ak28.ahmed;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from.
 */
public class NetworkChecker
{
	/**
	 * @return whether a network interface other than loopback is up
	 */
	public static boolean isNetworkAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces can return null when the device has no interfaces, which counts
			// as no network.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// no interfaces to ask
		}
		// Also reached when the lookup throws SocketException, which is treated as offline.
		return false;
	}
}
