// Stand-in for the IFAA SDK / device: the system framework's IFAA manager; reports the simulated
// device's biometric types (StandInDevice.supportedTypes).
package org.ifaa.android.manager;

import android.content.Context;

import com.ifaa.sdk.api.StandInDevice;

public class IFAAManager {

    public int getSupportBIOTypes(Context context) {
        return StandInDevice.supportedTypes;
    }
}
