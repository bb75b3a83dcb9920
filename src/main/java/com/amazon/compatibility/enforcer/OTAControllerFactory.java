/*
 * Builds a new OTAController from the stored context on every create call, so the activity can
 * replace the controller it closed in onPause.
 */
package com.amazon.compatibility.enforcer;

import android.content.Context;

import com.amazon.dcp.ota.OTAController;

public class OTAControllerFactory {

    private final Context mContext;

    public OTAControllerFactory(Context context) {
        mContext = context;
    }

    public OTAController create() {
        return new OTAController(mContext);
    }

}
