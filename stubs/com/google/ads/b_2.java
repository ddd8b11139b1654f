// Stand-in for the ad service client (com.google.ads); not the real library. Loads no ads.
package com.google.ads;

/**
 * Ad listener. The stand-in never calls it.
 */
public interface b_2 {
	/** An ad was received. */
	void a(a_2 ad);

	/** No ad could be had. */
	void a(a_2 ad, c_2.a_2 error);

	/** Ad event (screen presented). */
	void b(a_2 ad);

	/** Ad event (screen dismissed). */
	void c(a_2 ad);

	/** Ad event (leaving the application). */
	void d(a_2 ad);
}
