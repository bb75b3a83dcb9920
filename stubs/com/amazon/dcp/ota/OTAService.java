// Stand-in for the device's OTA update service (not the real service): see README. The door
// through which a test, playing the device and its update server, sets the service's state,
// process-wide as a system service's is.
package com.amazon.dcp.ota;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class OTAService {
    private static final List<OTAController> sOpenControllers = new ArrayList<OTAController>();
    private static final List<UpdateManifest> sOffered = new ArrayList<UpdateManifest>();
    private static final List<UpdateManifest> sActive = new ArrayList<UpdateManifest>();
    private static final List<UpdateManifest> sInstallRequests = new ArrayList<UpdateManifest>();
    private static boolean sUnavailable;

    private OTAService() {
    }

    /** Back to a service that offers nothing, has nothing active and no controller open. */
    public static synchronized void reset() {
        sOpenControllers.clear();
        sOffered.clear();
        sActive.clear();
        sInstallRequests.clear();
        sUnavailable = false;
    }

    /** What checkForUpdates returns from now on. */
    public static synchronized void offer(UpdateManifest... manifests) {
        sOffered.clear();
        sOffered.addAll(Arrays.asList(manifests));
    }

    /** What getActiveUpdates returns from now on. */
    public static synchronized void setActive(UpdateManifest... manifests) {
        sActive.clear();
        sActive.addAll(Arrays.asList(manifests));
    }

    /** While unavailable, checks, active updates and installs throw OTAUnavailableException. */
    public static synchronized void setUnavailable(boolean unavailable) {
        sUnavailable = unavailable;
    }

    /** The manifests that controllers were asked to install, in order. */
    public static synchronized List<UpdateManifest> getInstallRequests() {
        return new ArrayList<UpdateManifest>(sInstallRequests);
    }

    /**
     * Reports a status, on the main looper, to every listener registered for its manifest on a
     * controller that is still open when it arrives.
     */
    public static void reportStatus(final OTAController.UpdateStatusListener.Status status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<OTAController> controllers;
                synchronized (OTAService.class) {
                    controllers = new ArrayList<OTAController>(sOpenControllers);
                }
                for (OTAController controller : controllers) {
                    for (OTAController.UpdateStatusListener listener
                            : controller.listenersFor(status.getManifest())) {
                        listener.onStatusUpdate(status);
                    }
                }
            }
        });
    }

    static synchronized void open(OTAController controller) {
        sOpenControllers.add(controller);
    }

    static synchronized void close(OTAController controller) {
        sOpenControllers.remove(controller);
    }

    static synchronized List<UpdateManifest> offered() throws OTAUnavailableException {
        checkAvailable();
        return new ArrayList<UpdateManifest>(sOffered);
    }

    static synchronized List<UpdateManifest> active() throws OTAUnavailableException {
        checkAvailable();
        return new ArrayList<UpdateManifest>(sActive);
    }

    static synchronized void install(UpdateManifest manifest) throws OTAUnavailableException {
        checkAvailable();
        sInstallRequests.add(manifest);
    }

    private static void checkAvailable() throws OTAUnavailableException {
        if (sUnavailable) {
            throw new OTAUnavailableException("The OTA update service is unavailable");
        }
    }
}
