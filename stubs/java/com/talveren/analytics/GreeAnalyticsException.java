/** Stand-in for the GREE analytics client's exception: what the client refuses. */
package com.talveren.analytics;

public class GreeAnalyticsException extends Exception {
    private static final long serialVersionUID = 1L;

    public GreeAnalyticsException(String message) {
        super(message);
    }
}
