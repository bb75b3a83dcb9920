// Stand-in for the device's OTA update service (not the real service): see README. It answers
// from the state that OTAService holds; no timer fakes a download or an install.
package com.amazon.dcp.ota;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A client's connection to the OTA update service. */
public class OTAController {

    /** Told of the status of the manifests that it is registered for. */
    public interface UpdateStatusListener {
        void onStatusUpdate(Status status);

        /** A manifest's state and download progress, in percent. */
        class Status {
            private final UpdateManifest mManifest;
            private final UpdateState mState;
            private final float mDownloadProgress;

            public Status(UpdateManifest manifest, UpdateState state, float downloadProgress) {
                mManifest = manifest;
                mState = state;
                mDownloadProgress = downloadProgress;
            }

            public UpdateManifest getManifest() {
                return mManifest;
            }

            public UpdateState getState() {
                return mState;
            }

            public float getDownloadProgress() {
                return mDownloadProgress;
            }
        }
    }

    private final Map<UpdateManifest, List<UpdateStatusListener>> mListeners =
            new HashMap<UpdateManifest, List<UpdateStatusListener>>();

    public OTAController(Context context) {
        OTAService.open(this);
    }

    /** The manifests that the update server offers now. */
    public List<UpdateManifest> checkForUpdates(UpdateCheckReason reason)
            throws OTAUnavailableException {
        return OTAService.offered();
    }

    /** The manifests that are downloading, queued, or failed before. */
    public List<UpdateManifest> getActiveUpdates() throws OTAUnavailableException {
        return OTAService.active();
    }

    public synchronized void registerUpdateListener(UpdateManifest manifest,
            UpdateStatusListener listener) {
        if (!mListeners.containsKey(manifest)) {
            mListeners.put(manifest, new ArrayList<UpdateStatusListener>());
        }
        mListeners.get(manifest).add(listener);
    }

    public void startInstallUpdates(UpdateManifest manifest) throws OTAUnavailableException {
        OTAService.install(manifest);
    }

    /** No status reaches this controller's listeners after it is closed. */
    public void close() {
        OTAService.close(this);
    }

    synchronized List<UpdateStatusListener> listenersFor(UpdateManifest manifest) {
        List<UpdateStatusListener> listeners = mListeners.get(manifest);
        return listeners == null ? new ArrayList<UpdateStatusListener>()
                : new ArrayList<UpdateStatusListener>(listeners);
    }
}
