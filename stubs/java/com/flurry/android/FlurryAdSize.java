/** Stand-in for Flurry's ad sizes; only the full-screen size is used. */
package com.flurry.android;

public enum FlurryAdSize {
    FULLSCREEN
}
