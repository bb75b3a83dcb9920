// Stand-in for the device's OTA update service (not the real service): see README.
package com.amazon.dcp.ota;

/** Thrown while the OTA update service is unavailable. */
public class OTAUnavailableException extends Exception {
    public OTAUnavailableException(String message) {
        super(message);
    }
}
