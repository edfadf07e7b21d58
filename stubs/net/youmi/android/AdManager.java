/*
 * Stand-in for the Youmi ad SDK, which no registry serves: it keeps Main's ad set-up working
 * and fetches nothing.
 */
package net.youmi.android;

public class AdManager {

	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode, String version) {
	}
}
