/*
 * Drives CompatibilityResolverActivity through Robolectric the way a calling app starts it. setUp
 * resets the process-wide OTAService and installs a caller that needs LIB at 5 while LIB is at 3.
 * Each test then sets what OTAService offers, reports or refuses, starts the activity with start()
 * and inspects its private dialogs through reflection. Status reports are posted to the main
 * looper, and the activity works on its mBackgroundThreadQueue, so every step that can start work
 * is followed by settle() before anything is asserted. OTAService state outlives each start(), so
 * a test that loops gets a fresh activity over the same service state.
 */
package com.amazon.compatibility.enforcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.amazon.dcp.ota.OTAController.UpdateStatusListener.Status;
import com.amazon.dcp.ota.OTAService;
import com.amazon.dcp.ota.Update;
import com.amazon.dcp.ota.UpdateManifest;
import com.amazon.dcp.ota.UpdateState;
import com.amazon.dcp.ota.UpdateType;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the activity does, started the way a calling app starts it. */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityResolverActivityTest {
    private static final String CALLER = "com.example.caller";
    private static final String LIB = "com.example.lib";

    /**
     * These detail lines are what assertError expects between the fixed first and last lines of
     * the error message.
     */
    private static final String INELIGIBLE =
            "This device is not eligible for the updates that this app needs.";
    private static final String FAILURE = "The system update could not be completed.";
    private static final String UNAVAILABLE = "The system update service is unavailable.";

    /**
     * Raises LIB to 7, above the required 5, so offering it alone meets the requirement.
     */
    private final UpdateManifest mLibAt7 = manifest(new Update(UpdateType.APK, LIB, 7, "7"));
    /**
     * Replaced on every start(), so activity(), progress() and error() always read the most
     * recently started activity.
     */
    private ActivityController<CompatibilityResolverActivity> mController;

    @Before
    public void setUp() {
        // OTAService keeps static state; without this, offers, unavailability and install requests
        // would carry over from an earlier test.
        OTAService.reset();
        // The calling app needs LIB at version 5; version 3 is installed.
        Bundle metaData = new Bundle();
        metaData.putInt(LIB, 5);
        install(CALLER, 1, metaData);
        // LIB at 3 leaves the requirement of 5 unmet in every test that does not reinstall it.
        install(LIB, 3, null);
    }

    @Test
    public void everythingMet_finishesWithNoDialog() throws Exception {
        // Reinstalling replaces version 3; version 5 equals the requirement, which counts as met.
        install(LIB, 5, null);
        start();
        assertTrue(activity().isFinishing());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void updatesMeetRequirements_showProgressAndListenOnEachManifest()
            throws Exception {
        UpdateManifest other = manifest(new Update(UpdateType.APK, "com.example.other", 2, "2"));
        OTAService.offer(other, mLibAt7);
        start();
        assertTrue(progress().isShowing());
        assertFalse(activity().isFinishing());

        // This manifest does not touch LIB, yet its report still sets the title, so the activity
        // listens on every offered manifest, not only the one that meets the requirement.
        report(other, UpdateState.Downloading, 10);
        assertEquals("Downloading", title(progress()));
        report(mLibAt7, UpdateState.Pending, 0);
        assertEquals("Waiting", title(progress()));
    }

    @Test
    public void osOrEnforcerUpdate_acceptedWithoutComparingVersions() throws Exception {
        // None of these names LIB, and each is at version 1, yet each, offered alone to a fresh
        // activity, still shows progress, unlike com.example.x at 9 in the ineligible test.
        for (Update update : Arrays.asList(
                new Update(UpdateType.OS, "android", 1, "OS 1"),
                new Update(UpdateType.APK, "com.amazon.application.compatibility.enforcer", 1, "1"),
                new Update(UpdateType.APK,
                        "com.amazon.application.compatibility.enforcer.sdk.library", 1, "1"))) {
            OTAService.offer(manifest(update));
            start();
            assertTrue(update.getPackageName(), progress().isShowing());
        }
    }

    @Test
    public void updatesDoNotMeetRequirements_showIneligibleErrorThatFinishesOnOk()
            throws Exception {
        // An unrelated package, LIB at 4 (still below 5) and an empty offer all fail the
        // requirement; each gets its own activity.
        for (UpdateManifest[] offered : Arrays.asList(
                new UpdateManifest[] {manifest(new Update(UpdateType.APK, "com.example.x", 9, ""))},
                new UpdateManifest[] {manifest(new Update(UpdateType.APK, LIB, 4, "4"))},
                new UpdateManifest[0])) {
            OTAService.offer(offered);
            start();
            assertError(INELIGIBLE);
        }
        // Only the last started activity's dialog is clicked.
        error().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click is handled through the main looper, so it must run before finishing is
        // checked.
        idle();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void serviceUnavailable_showsError() throws Exception {
        // Unavailable from the start, so the first check for updates throws.
        OTAService.setUnavailable(true);
        start();
        assertError(UNAVAILABLE);

        // On fetching the active updates, and on starting an install.
        OTAService.setUnavailable(false);
        OTAService.offer(mLibAt7);
        start();
        OTAService.setUnavailable(true);
        // With the service down, the Deduped report makes the activity fetch the active updates,
        // which throws and gives the unavailable message.
        report(mLibAt7, UpdateState.Deduped, 0);
        assertError(UNAVAILABLE);

        OTAService.setUnavailable(false);
        start();
        OTAService.setUnavailable(true);
        // Downloaded leads to an install request (see
        // downloadedInstalls_lastCompleteChecksAgainAndFinishes), and when that throws the
        // activity shows the failure message, not the unavailable one.
        report(mLibAt7, UpdateState.Downloaded, 100);
        assertError(FAILURE);
    }

    @Test
    public void statusReport_setsProgressTitleMessageAndProgress() throws Exception {
        PackageInfo lib = install(LIB, 3, null);
        // The label is set on the returned info and the package is installed again, so the
        // activity reads "Lib App".
        lib.applicationInfo.nonLocalizedLabel = "Lib App";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(lib);
        // The expected message at the assert below gives one line per update: the installed
        // package by its label, the OS update by its friendly name and the unknown package by its
        // package name.
        UpdateManifest manifest = manifest(new Update(UpdateType.APK, LIB, 7, "7"),
                new Update(UpdateType.OS, "android", 71, "OS 7.1"),
                new Update(UpdateType.APK, "com.example.new", 1, "1"));
        OTAService.offer(manifest);
        start();

        report(manifest, UpdateState.Downloading, 42.7f);
        assertEquals("Downloading", title(progress()));
        assertEquals("Lib App\nOS 7.1\ncom.example.new",
                shadowOf(progress()).getMessage().toString());
        // A progress of 42.7 shows as 42: the fraction is dropped, not rounded.
        assertEquals(42, progress().getProgress());

        Map<UpdateState, String> titles = new HashMap<UpdateState, String>();
        titles.put(UpdateState.QueuedForWifi, "Waiting");
        titles.put(UpdateState.Installed, "Installing");
        titles.put(UpdateState.Deduped, "");
        // A Deduped report refetches the active updates; making them this same manifest keeps the
        // dialog listening. HashMap gives no order, so each state must leave the dialog ready for
        // any other.
        OTAService.setActive(manifest);
        for (Map.Entry<UpdateState, String> entry : titles.entrySet()) {
            report(manifest, entry.getKey(), 100);
            assertEquals(entry.getKey().name(), entry.getValue(), title(progress()));
        }
    }

    @Test
    public void downloadedInstalls_lastCompleteChecksAgainAndFinishes() throws Exception {
        UpdateManifest other = manifest(new Update(UpdateType.APK, "com.example.other", 2, "2"));
        OTAService.offer(mLibAt7, other);
        start();

        report(mLibAt7, UpdateState.Downloaded, 100);
        // One Downloaded report gives exactly one install request, for that manifest only.
        assertEquals(Collections.singletonList(mLibAt7), OTAService.getInstallRequests());

        // The install met the requirement, and the server offers nothing more.
        install(LIB, 7, null);
        // With no arguments the server offers nothing, so the check that follows the last
        // completion has nothing to install.
        OTAService.offer();
        report(mLibAt7, UpdateState.Complete, 100);
        // The first Complete does not finish, because the other offered manifest is still open.
        assertFalse("a manifest is still pending", activity().isFinishing());
        report(other, UpdateState.Complete, 100);
        // The last Complete checks the requirements again; LIB at 7 now meets 5, so the activity
        // finishes and closes the dialog.
        assertTrue(activity().isFinishing());
        assertFalse(progress().isShowing());
    }

    @Test
    public void failedShowsFailure_dedupedProcessesActiveUpdates() throws Exception {
        OTAService.offer(mLibAt7);
        start();
        UpdateManifest active = manifest(new Update(UpdateType.APK, LIB, 8, "8"));
        OTAService.setActive(active);
        // Deduped makes the activity listen on the fetched active manifest, so the next report on
        // it reaches the dialog.
        report(mLibAt7, UpdateState.Deduped, 0);
        report(active, UpdateState.Downloading, 5);
        assertEquals("Downloading", title(progress()));

        report(active, UpdateState.Failed, 5);
        assertError(FAILURE);
    }

    @Test
    public void cancelOrBackFinishes_pauseStopsReports_resumeChecksAgain()
            throws Exception {
        OTAService.offer(mLibAt7);
        start();
        // The progress dialog's negative button cancels, and the activity finishes.
        progress().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity().isFinishing());

        start();
        // A fresh activity, because the previous one is finishing; back on the dialog also
        // finishes.
        progress().onBackPressed();
        idle();
        assertTrue(activity().isFinishing());

        start();
        mController.pause();
        report(mLibAt7, UpdateState.Downloading, 50);
        // While the activity is paused the report does not reach it, so progress stays at 0.
        assertEquals(0, progress().getProgress());

        install(LIB, 7, null);
        // Resuming checks the requirements again in the background; LIB at 7 now meets them, so
        // settle() runs that check and the activity finishes.
        mController.resume();
        settle();
        assertTrue(activity().isFinishing());
    }

    @Test
    public void factory_unknownPackageThrows_requirementsFromIntegerMetaData() {
        CompatibilityCheckerFactory factory =
                new CompatibilityCheckerFactory(RuntimeEnvironment.getApplication());
        try {
            // An unknown package must raise an unchecked exception, never give a null checker.
            factory.create("com.example.unknown");
            fail("an unknown package has no checker");
        } catch (RuntimeException expected) {
            // Unchecked, never a null checker.
        }

        install("com.example.plain", 1, null);
        assertTrue(factory.create("com.example.plain").getIncompatibilePackageVersions().isEmpty());

        Bundle metaData = new Bundle();
        metaData.putInt(LIB, 3);                      // installed at 3: met
        metaData.putInt("com.example.old", 5);        // installed at 4: unmet
        metaData.putInt("com.example.missing", 1);    // not installed: unmet
        metaData.putBoolean("com.example.flag", true);   // not a requirement
        metaData.putString("com.example.text", "9");     // not a requirement
        // Reinstalling the caller replaces the meta-data from setUp; LIB at 3 now meets the new
        // requirement of 3.
        install(CALLER, 1, metaData);
        install("com.example.old", 4, null);
        Map<String, Integer> expected = new HashMap<String, Integer>();
        expected.put("com.example.old", 5);
        expected.put("com.example.missing", 1);
        // HashMap equality ignores order, so only the two unmet packages and their required codes
        // matter.
        assertEquals(expected, factory.create(CALLER).getIncompatibilePackageVersions());
    }

    private static UpdateManifest manifest(Update... updates) {
        return new UpdateManifest(updates);
    }

    /**
     * Installs through Robolectric's package manager; the tests reinstall under the same name to
     * change a version. The info is returned so that a test can change it and install it again.
     */
    private static PackageInfo install(String packageName, int versionCode, Bundle metaData) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = metaData;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .installPackage(info);
        return info;
    }

    /**
     * The "package_name" extra names the package whose requirements the activity checks; setup()
     * takes the activity through creation to resumed before settling.
     */
    private void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(),
                CompatibilityResolverActivity.class).putExtra("package_name", CALLER);
        mController = Robolectric.buildActivity(CompatibilityResolverActivity.class, intent)
                .setup();
        settle();
    }

    private CompatibilityResolverActivity activity() {
        return mController.get();
    }

    private void report(UpdateManifest manifest, UpdateState state, float progress)
            throws Exception {
        // The status is posted to the main looper, not delivered here, so it only arrives once
        // settle() runs the looper.
        OTAService.reportStatus(new Status(manifest, state, progress));
        settle();
    }

    /** Waits for the activity's background work, and the main looper work it posts, to end. */
    private void settle() throws Exception {
        // Three rounds cover a chain of main-looper work, then background work, then more
        // main-looper work, such as a report that starts a check whose result posts a dialog
        // change. A longer chain would not be waited for.
        for (int round = 0; round < 3; round++) {
            idle();
            ExecutorService queue = field("mBackgroundThreadQueue");
            // A shut-down queue would reject the submit, so it is skipped; submitting an empty
            // task and waiting on its future blocks until the queue runs it.
            if (!queue.isShutdown()) {
                queue.submit(new Runnable() {
                    @Override
                    public void run() {
                    }
                }).get();
            }
        }
        // Runs whatever the last background task posted.
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, including tasks they post in turn.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ProgressDialog progress() throws Exception {
        return field("mDownloadDialog");
    }

    private AlertDialog error() throws Exception {
        return field("mErrorDialog");
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = CompatibilityResolverActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity());
    }

    private static String title(Dialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** The error dialog shows, with the title and three lines that surround the detail. */
    private void assertError(String detail) throws Exception {
        AlertDialog error = error();
        assertTrue(error.isShowing());
        // The error dialog replaces the progress dialog.
        assertFalse(progress().isShowing());
        assertEquals("Error", title(error));
        assertEquals("An error occurred.\n" + detail
                + "\nPlease try again later or contact Customer Service.",
                ((ShadowAlertDialog) shadowOf(error)).getMessage().toString());
        // An error does not finish the activity; only OK on the dialog does.
        assertFalse(activity().isFinishing());
    }
}
