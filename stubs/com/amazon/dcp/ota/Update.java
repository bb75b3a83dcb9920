// Stand-in for the device's OTA update service (not the real service): see README.
package com.amazon.dcp.ota;

/** One package, or the OS, at the version that an update would put on the device. */
public class Update {
    private final UpdateType mUpdateType;
    private final String mPackageName;
    private final int mPackageVersionCode;
    private final String mPackageVersionFriendlyName;

    public Update(UpdateType updateType, String packageName, int packageVersionCode,
            String packageVersionFriendlyName) {
        mUpdateType = updateType;
        mPackageName = packageName;
        mPackageVersionCode = packageVersionCode;
        mPackageVersionFriendlyName = packageVersionFriendlyName;
    }

    public UpdateType getUpdateType() {
        return mUpdateType;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getPackageVersionCode() {
        return mPackageVersionCode;
    }

    public String getPackageVersionFriendlyName() {
        return mPackageVersionFriendlyName;
    }
}
