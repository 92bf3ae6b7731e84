/*
 * Stand-in for the ad request of the old Google AdMob SDK, which no registry serves. It holds
 * nothing and is sent nowhere.
 */
package com.google.ads;

public class AdRequest {

	public void setTesting(boolean testing) {
	}
}
