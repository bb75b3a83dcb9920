// Stand-in for the device's OTA update service (not the real service): see README.
package com.amazon.dcp.ota;

import java.util.Arrays;
import java.util.List;

/** The updates that are downloaded and installed together. */
public class UpdateManifest {
    private final List<Update> mUpdates;

    public UpdateManifest(Update... updates) {
        mUpdates = Arrays.asList(updates);
    }

    public List<Update> getUpdates() {
        return mUpdates;
    }
}
