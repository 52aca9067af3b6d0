/*
 * Stand-in for the device framework's Authenticate class, which only secured
 * devices carry in their system image. It is not that framework: this
 * machine is no such device, so the check always refuses.
 */
package com.symbol.osx.proxyframework;

public class Authenticate {

	/** Returns the device's authentication token, or null when the device is not secured. */
	public static Object symbolSecurityAuthenticate() {
		return null;
	}
}
