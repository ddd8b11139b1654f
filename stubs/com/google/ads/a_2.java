// Stand-in for the ad service client (com.google.ads); not the real library. Loads no ads.
package com.google.ads;

/**
 * An ad, as passed to the listener callbacks.
 */
public interface a_2 {
}
