// Stand-in for the ad service client (com.google.ads); not the real library. Loads no ads.
package com.google.ads;

/**
 * An ad request. Carries nothing in the stand-in.
 */
public class c_2 {

	/** Why a request failed. */
	public static class a_2 {
	}

	public c_2() {
	}
}
