// Stand-in for the IFAA SDK / device: holds the context for the compat key managers.
package com.ifaa.sdk.authenticatorservice.compat.manager;

import android.content.Context;

public class EtasContextManager {

    private static final EtasContextManager INSTANCE = new EtasContextManager();

    private Context context;

    public static EtasContextManager getInstance() {
        return INSTANCE;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
