package com.amazon.compatibility.enforcer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.application.compatibility.enforcer.BuildConfig;
import com.amazon.application.compatibility.enforcer.R;
import com.amazon.dcp.ota.OTAController;
import com.amazon.dcp.ota.OTAUnavailableException;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateCheckReason;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateState;
import com.amazon.dcp.ota.UpdateType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

/**
 * Presents UX to user to allow them to update their OTA updates. Whenever this activity is started
 * it will check for updates. An ineligible user will be shown an error message when this occurs.
 */
public class CompatibilityResolverActivity extends Activity implements OTAController.UpdateStatusListener {
    private static final String TAG = CompatibilityResolverActivity.class.getSimpleName();

    /**
     * Updates to this package or to this SDK library count as enforcer updates and make any update
     * list acceptable.
     */
    private static final String SDK_PACKAGE_NAME =
            "com.amazon.application.compatibility.enforcer.sdk.library";

    private Handler mUIHandler;
    private ExecutorService mBackgroundThreadQueue;

    private OTAController mOTAController;
    private ProgressDialog mDownloadDialog;
    private AlertDialog mErrorDialog;

    private CompatibilityCheckerFactory mCompatibilityCheckerFactory;
    private OTAControllerFactory mOTAControllerFactory;

    private List<UpdateManifest> mPendingManifests;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // We can't pass dependencies to activities so we will create them here.
        mOTAControllerFactory = new OTAControllerFactory(this);
        mCompatibilityCheckerFactory = new CompatibilityCheckerFactory(this);

        // Bound to the main looper so background tasks can post dialog work back to the UI thread.
        mUIHandler = new Handler(Looper.getMainLooper());

        mDownloadDialog = createDownloadDialog();
        mErrorDialog = createErrorDialog();
    }

    private ProgressDialog createDownloadDialog() {
        ProgressDialog dialog = new ProgressDialog(this);

        // Status and app name will be set dynamically.
        dialog.setTitle(" ");
        dialog.setMessage(" ");

        // Back and Cancel both dismiss the dialog, so either one reaches the dismiss listener and
        // finishes the activity.
        dialog.setCancelable(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);

        // Finish activity when dismissed so the user is not left with a blank screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "Dismissing progress dialog");
                // showErrorDialog shows the error dialog before it dismisses this one, so this
                // check keeps the activity open until the error is read.
                if (!mErrorDialog.isShowing()) {
                    finish();
                }
            }
        });

        return dialog;
    }

    private AlertDialog createErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog dialog = builder.create();

        // Finish activity when dismissed so the user is not left with a blank screen.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Log.i(TAG, "Dismissing error dialog");
                finish();
            }
        });
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rotation stays within the current portrait or landscape family, so a quarter-turn cannot
        // recreate the activity and restart the update check.
        lockOrientation();

        // A new executor is needed on every resume because onPause shuts the previous one down and
        // it cannot be restarted.
        mBackgroundThreadQueue = Executors.newSingleThreadExecutor();
        // Re-create the OTA Controller when we return.
        mOTAController = mOTAControllerFactory.create();

        // Every resume checks again, including a return from another screen.
        startCheckForUpdates();
    }

    private void lockOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Starts an asynchronous task to check for user initiated updates. When the updates are
     * returned they will be processed.
     */
    private void startCheckForUpdates() {
        tryToExecBackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Checking for updates");
                    mPendingManifests = mOTAController.checkForUpdates(
                            UpdateCheckReason.UserInitiated);

                    processUpdates(mPendingManifests);
                } catch (OTAUnavailableException e) {
                    // showErrorDialog posts to the UI handler, so it can be called from this
                    // background thread.
                    showErrorDialog(R.string.ERROR_OTA_UNAVAILABLE_MESSAGE);
                    Log.e(TAG, "", e);
                }
            }
        });
    }

    /**
     * Starts an asynchronous task to process currently active updates. These will be either
     * downloading, queued, or previous failures.
     */
    private void startProcessingActiveUpdates() {
        tryToExecBackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "Retrieving active updates");
                    mPendingManifests = mOTAController.getActiveUpdates();
                    processUpdates(mPendingManifests);
                } catch (OTAUnavailableException e) {
                    showErrorDialog(R.string.ERROR_OTA_UNAVAILABLE_MESSAGE);
                    Log.e(TAG, "", e);
                }
            }
        });
    }

    /**
     * Given a list of updates, determines if the device is eligible with those updates to
     * communicate with the calling application.
     *
     * @param updates the list of updates to process.
     */
    private void processUpdates(List<UpdateManifest> updates) throws OTAUnavailableException {
        Map<String, Integer> packageVersions = getIncompatiblePackageVersions();

        // Eligibility is checked first, so an empty update list only counts as done when no
        // packages are required; with requirements it is ineligible.
        if (!doUpdatesSatisfyIncompatiblePackages(updates, packageVersions)) {
            showErrorDialog(R.string.ERROR_INELIGIBLE_MESSAGE);
        } else if (updates.isEmpty() || packageVersions.isEmpty()) {
            // Nothing needs to be updated, so the progress dialog can be dismissed and the
            // activity finished.
            Log.i(TAG, "All required packages are installed");
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A dialog that never showed calls no dismiss listener, so finish here too.
                    mDownloadDialog.dismiss();
                    finish();
                }
            });
        } else {
            Log.i(TAG, "Registering update listeners");
            // Register the status listener for the update.
            for (UpdateManifest manifest : updates) {
                // Listeners are registered before the dialog is shown, and status callbacks then
                // drive onStatusUpdate.
                mOTAController.registerUpdateListener(manifest, this);
            }

            Log.i(TAG, "Showing progress dialog");
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Show the progress dialog.
                    mDownloadDialog.show();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Must run before close() so background tasks are stopped first, though the wait is capped
        // at five seconds.
        cancelAllAsynchronousEvents();

        // Close the OTA Controller to ensure no old callbacks come in if we resume later.
        mOTAController.close();
    }

    /**
     * Get the calling application name from the intent, create a compatibility checker for it, and
     * then return the incompatible packages for that application.
     *
     * @return A map which has an key value set with the package name as the key and the minimum
     *         version code that supports the calling application as the value.
     */
    private Map<String, Integer> getIncompatiblePackageVersions() {
        CompatibilityChecker compatChecker =
                mCompatibilityCheckerFactory.create(getCallingPackageName());
        return compatChecker.getIncompatibilePackageVersions();
    }

    /**
     * Stops all running asynchronous events, preventing re-execution and waiting for any
     * executing actions to finish.
     */
    private void cancelAllAsynchronousEvents() {
        // The executor is stopped before UI callbacks are cleared, so a task still running cannot
        // post a runnable after the clear.
        shutdownThreadQueue();
        // Remove any pending Runnables that may be scheduled.
        mUIHandler.removeCallbacksAndMessages(null);
    }

    private void shutdownThreadQueue() {
        // Running tasks are interrupted and queued ones dropped; later submissions are rejected
        // and ignored in tryToExecBackgroundTask.
        mBackgroundThreadQueue.shutdownNow();
        try {
            // Wait for termination of any active tasks.
            mBackgroundThreadQueue.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
            // ignore.
        }
    }

    private String getCallingPackageName() {
        // Null when the starting intent has no such extra.
        return getIntent().getStringExtra("package_name");
    }

    /**
     * Determines if the updates in {@code updates} satisfy the required packages versions in
     * {@code incompatiblePackageVersions}.
     * @param updates the updates queued for download.
     * @param incompatiblePackageVersions a map of packge names to version codes that the updates
     *                                    in {@code updates} must satisfy.
     *
     * @return {@code true} if the updates in {@code updates} satisfy the versions in {@code
     *         incompatiblePackageVersions}; false otherwise.
     */
    private boolean doUpdatesSatisfyIncompatiblePackages(List<UpdateManifest> updates,
            Map<String, Integer> incompatiblePackageVersions) {
        boolean satisfied = false;
        // An OS update or an enforcer update is accepted outright, without comparing any version
        // codes.
        if (isOSUpdateAvailable(updates)) {
            satisfied = true;
        } else if (isCompatibilityEnforcerUpdateAvailable(updates)) {
            satisfied = true;
        } else {
            Map<String, Integer> updatePackageVersions = getUpdatePackageVersions(updates);

            satisfied = true;
            // After processing all packages in the updates list, then the following should be
            // true:
            // * All required packages have a version code less than or equal to the update package
            //   versions.
            for (Map.Entry<String, Integer> requiredPackageVersionEntry : incompatiblePackageVersions
                    .entrySet()) {
                String packageName = requiredPackageVersionEntry.getKey();
                int versionCode = requiredPackageVersionEntry.getValue().intValue();

                // Example: {p=5} required; an update with p at 7 satisfies it, p at 4 or no p at
                // all does not. An empty requirement map is always satisfied.
                if (!updatePackageVersions.containsKey(packageName)
                        || versionCode > updatePackageVersions.get(packageName).intValue()) {
                    satisfied = false;
                    break;
                }
            }
        }

        return satisfied;
    }

    /**
     * Returns whether an OS update is available in the manifest list.
     */
    private boolean isOSUpdateAvailable(List<UpdateManifest> manifests) {
        boolean available = false;
        outerloop:
        for (UpdateManifest manifest : manifests) {
            for (Update update : manifest.getUpdates()) {
                if (update.getUpdateType() == UpdateType.OS) {
                    available = true;
                    break outerloop;
                }
            }
        }
        return available;
    }

    /**
     * Returns whether a compatibility enforcer update is available in the manifest list.
     */
    private boolean isCompatibilityEnforcerUpdateAvailable(List<UpdateManifest> manifests) {
        boolean available = false;
        outerloop:
        for (UpdateManifest manifest : manifests) {
            for (Update update : manifest.getUpdates()) {
                if (BuildConfig.PACKAGE_NAME.equals(update.getPackageName()) ||
                        SDK_PACKAGE_NAME.equals(update.getPackageName())) {
                    available = true;
                    break outerloop;
                }
            }
        }
        return available;
    }

    /**
     * Returns a map of versions and package names that would go on the device while installing
     * {@code updates}.
     */
    private Map<String, Integer> getUpdatePackageVersions(List<UpdateManifest> updates) {
        Map<String, Integer> updatePackageVersions = new HashMap<String, Integer>();
        for (UpdateManifest manifest : updates) {
            for (Update update : manifest.getUpdates()) {
                // When several updates name the same package, the last one in list order wins,
                // even if its version code is lower.
                updatePackageVersions.put(update.getPackageName(),
                        update.getPackageVersionCode());
            }
        }
        return updatePackageVersions;
    }

    @Override
    public void onStatusUpdate(OTAController.UpdateStatusListener.Status s) {
        mDownloadDialog.setTitle(getProgressDialogTitle(s.getState()));
        mDownloadDialog.setMessage(getProgressDialogMessage(s.getManifest()));
        // Any fractional part of the progress is dropped.
        mDownloadDialog.setProgress((int) s.getDownloadProgress());

        switch (s.getState()) {
            case Downloaded:
                // Start installation of the downloaded update.
                startManifestInstallation(s.getManifest());
                break;
            case Complete:
                // Removal relies on UpdateManifest equality; with two pending manifests, the first
                // Complete leaves one behind and no new check starts.
                mPendingManifests.remove(s.getManifest());
                // All pending manifests have finished downloading and installation so we can
                // re-check for new updates.
                if (mPendingManifests.isEmpty()) {
                    startCheckForUpdates();
                }
                break;
            case Failed:
                // Notify the user that the system update cannot be done now.
                showErrorDialog(R.string.ERROR_OTA_FAILURE_MESSAGE);
                break;
            // The request matched one already known, so the active updates are fetched and
            // processed instead, which registers listeners on them.
            case Deduped:
                startProcessingActiveUpdates();
                break;
        }
    }

    private String getProgressDialogTitle(UpdateState state) {
        String title;
        switch (state) {
            case Downloaded:
            case Complete:
            case Installing:
            case Installed:
                title = getString(R.string.STATUS_INSTALLING);
                break;
            case Pending:
            case DownloadPaused:
            case QueuedForWifi:
                title = getString(R.string.STATUS_WAITING);
                break;
            case Downloading:
                title = getString(R.string.STATUS_DOWNLOADING);
                break;
            // Other states leave the title blank while the message and progress still update.
            default:
                title = "";
        }

        return title;
    }

    private String getProgressDialogMessage(UpdateManifest manifest) {
        List<String> updateNames = new ArrayList<String>();

        for (Update update : manifest.getUpdates()) {
            updateNames.add(getUpdateName(update));
        }
        // One line per update in the manifest.
        return StringUtils.join(updateNames, "\n");
    }

    /**
     * Determine a human-readable name for the update to be shown to the user.  If the update is an
     * OS update, the version will be used as that is most relevant.  If not, the application name
     * will be used.
     *
     * @param update that update to get a human-readable name for
     * @return the update display name
     */
    private String getUpdateName(Update update) {
        return (update.getUpdateType() == UpdateType.OS) ? update.getPackageVersionFriendlyName()
                : getAppLabel(update.getPackageName());
    }

    /**
     * Get the application label (name) from the package. If the application info is not found,
     * the package name will be used.
     *
     * @param packageName package name to determine app label for
     * @return the human-readable application label
     */
    private String getAppLabel(String packageName) {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            CharSequence appLabel = packageManager.getApplicationLabel(appInfo);
            // A null label takes the same fallback as a missing package: the package name itself.
            if (appLabel == null) {
                throw new PackageManager.NameNotFoundException();
            }
            return appLabel.toString();
        } catch (PackageManager.NameNotFoundException ignore) {
            return packageName;
        }
    }

    /**
     * Queues up the {@code manifest} for installation on a background thread.
     */
    private void startManifestInstallation(final UpdateManifest manifest) {
        tryToExecBackgroundTask(new Runnable() {
            @Override
            public void run() {
                try {
                    mOTAController.startInstallUpdates(manifest);
                } catch (OTAUnavailableException e) {
                    Log.e(TAG, "", e);
                    showErrorDialog(R.string.ERROR_OTA_FAILURE_MESSAGE);
                }
            }
        });
    }

    private void tryToExecBackgroundTask(Runnable runnable) {
        try {
            // Tasks submitted after onPause are dropped without running.
            mBackgroundThreadQueue.execute(runnable);
        } catch (RejectedExecutionException ignore) {
            // ignore as the queue is already shutdown if it can't be executed.
        }
    }

    /**
     * Reads the error dialog title and message from localized string resources then replace the
     * error dialog default title and message and show a the alert dialog.
     *
     * @param errorDetailResourceId string resource ID to use for the error detail in the dialog.
     */
    private void showErrorDialog(int errorDetailResourceId) {
        final String title = getString(R.string.ERROR_MESSAGE_TITLE);
        // Three lines, using the platform line separator: the generic notice, the specific detail,
        // then the retry hint.
        final String errorMessage = String.format("%s%n%s%n%s",
                getString(R.string.ERROR_MESSAGE_OCCURRED),
                getString(errorDetailResourceId),
                getString(R.string.ERROR_MESSAGE_RETRY_OR_CS));

        Log.e(TAG, String.format("%s: %s", title, errorMessage));
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mErrorDialog.setTitle(title);
                mErrorDialog.setMessage(errorMessage);
                // Showing must come before dismissing the progress dialog; reversed, its dismiss
                // listener would find no error dialog and finish the activity.
                mErrorDialog.show();
                mDownloadDialog.dismiss();
            }
        });
    }
}
