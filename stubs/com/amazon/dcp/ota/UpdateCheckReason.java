// Stand-in for the device's OTA update service (not the real service): see README.
package com.amazon.dcp.ota;

public enum UpdateCheckReason {
    UserInitiated
}
