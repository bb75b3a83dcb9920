package com.amazon.compatibility.enforcer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Builds a CompatibilityChecker from the named package's manifest meta-data; an unknown package
 * name ends in an unchecked exception, never a null checker.
 */
public class CompatibilityCheckerFactory {

    private final Context mContext;

    public CompatibilityCheckerFactory(Context context) {
        mContext = context;
    }

    /**
     * Create a new {@link CompatibilityChecker} for the specified package.
     *
     * @param packageName name of package to create a {@link CompatibilityChecker} for.
     */
    public CompatibilityChecker create(String packageName) {
        try {
            final PackageManager packageManager = mContext.getPackageManager();
            // metaData is null when the package declares no meta-data and is passed on as is.
            final Bundle metaData = packageManager.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA).metaData;

            return new CompatibilityChecker(packageName, metaData, packageManager);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
