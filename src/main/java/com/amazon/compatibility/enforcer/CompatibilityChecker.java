/*
 * Compares each integer entry in a package's application meta-data with the version code that the
 * PackageManager reports for the package that the entry names, and collects the unmet entries. The
 * constructor only stores its arguments. getIncompatibilePackageVersions does all the work on each
 * call. It looks up every required package through getInstalledVersionCode, which turns a missing
 * package into Integer.MIN_VALUE, so one less-than test covers both missing and outdated packages.
 */
package com.amazon.compatibility.enforcer;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Works out which of the packages that an app requires in its manifest meta-data are older on the
 * device than the app needs. Each meta-data entry whose value is an integer names a required
 * package and the lowest version code of it that the app works with; other entries are not
 * requirements.
 */
public class CompatibilityChecker {
    private static final String TAG = CompatibilityChecker.class.getSimpleName();

    private final String mPackageName;
    private final Bundle mMetaData;
    private final PackageManager mPackageManager;

    /**
     * @param packageName name of the package whose requirements these are.
     * @param metaData the package's application meta-data; null when it declares none.
     * @param packageManager gives the versions of the installed packages.
     */
    public CompatibilityChecker(String packageName, Bundle metaData,
            PackageManager packageManager) {
        mPackageName = packageName;
        mMetaData = metaData;
        mPackageManager = packageManager;
    }

    /**
     * @return the required packages that are not installed or whose installed version code is
     *         lower than required, each mapped to the required minimum version code.
     */
    public Map<String, Integer> getIncompatibilePackageVersions() {
        // A new map is built on every call, and the caller may change it; no meta-data gives an
        // empty map, never null.
        Map<String, Integer> incompatiblePackageVersions = new HashMap<String, Integer>();
        if (mMetaData == null) {
            return incompatiblePackageVersions;
        }

        for (String requiredPackageName : mMetaData.keySet()) {
            Object value = mMetaData.get(requiredPackageName);
            // Booleans and strings are skipped, even a string that reads as a number, such as "9".
            if (!(value instanceof Integer)) {
                continue;
            }
            int requiredVersionCode = ((Integer) value).intValue();
            // Only a lower version is unmet: with 5 required, installed 3 is unmet and installed 5
            // is met. A missing package gives Integer.MIN_VALUE, which is below every requirement
            // except a required Integer.MIN_VALUE itself.
            if (getInstalledVersionCode(requiredPackageName) < requiredVersionCode) {
                Log.i(TAG, String.format("%s needs %s at version %d", mPackageName,
                        requiredPackageName, requiredVersionCode));
                incompatiblePackageVersions.put(requiredPackageName, requiredVersionCode);
            }
        }
        return incompatiblePackageVersions;
    }

    /**
     * Returns the installed version code of {@code packageName}, or {@link Integer#MIN_VALUE}
     * when it is not installed, so that any requirement on it is unmet.
     */
    private int getInstalledVersionCode(String packageName) {
        try {
            // Flags 0 asks for no optional fields; only versionCode is read.
            return mPackageManager.getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return Integer.MIN_VALUE;
        }
    }
}
