// Stand-in for the IFAA SDK / device: gives the system framework's IFAA manager of the simulated device.
package com.ifaa.sdk.authenticatorservice.common.manager;

import android.content.Context;

import org.ifaa.android.manager.IFAAManager;

public class IFAAFwFactory {

    public static IFAAManager getIFAAManager(Context context) {
        return new IFAAManager();
    }
}
