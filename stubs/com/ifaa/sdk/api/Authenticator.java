// Stand-in for the IFAA SDK / device: the TEE authenticator of one auth type on the simulated device.
// process() asks for input (status 1) and answers after StandInDevice.touchDelayMs on the main looper.
package com.ifaa.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.ifaa.sdk.auth.AuthInfo;
import com.ifaa.sdk.auth.AuthenticatorCallback;
import com.ifaa.sdk.auth.IAuthenticator;
import com.ifaa.sdk.auth.message.AuthenticatorMessage;
import com.ifaa.sdk.auth.message.AuthenticatorResponse;

import java.security.MessageDigest;

class Authenticator implements IAuthenticator {

    private static final String PREFS = "ifaa_tee";
    private static final Object LOCK = new Object();
    private static Handler handler;
    /** The one process waiting for the finger / face on the whole device, or null. */
    private static Pending pending;

    private final Context context;
    private final int authType;

    Authenticator(Context context, int authType) {
        this.context = context;
        this.authType = authType;
    }

    @Override
    public int checkUserStatus(String token) {
        SharedPreferences prefs = prefs();
        return prefs != null && prefs.getBoolean(regKey(), false) ? 2 : 0;
    }

    @Override
    public boolean hasEnrolled() {
        return isSupported() && (StandInDevice.enrolledTypes & authType) != 0;
    }

    @Override
    public int getEnabled() {
        return hasEnrolled() ? 1 : 0;
    }

    @Override
    public void cancel() {
        Pending p;
        synchronized (LOCK) {
            p = pending;
            if (p == null) {
                return;
            }
            pending = null;
            handler.removeCallbacks(p);
        }
        p.callback.onResult(new AuthenticatorResponse(102, null, "canceled"));
    }

    @Override
    public void process(AuthenticatorMessage msg, AuthenticatorCallback cb) {
        Pending p = new Pending(msg, cb);
        synchronized (LOCK) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
            }
            if (pending != null) {
                handler.removeCallbacks(pending);
            }
            pending = p;
        }
        cb.onStatus(1);
        synchronized (LOCK) {
            // a cancel during onStatus(1) already answered this process
            if (pending == p) {
                handler.postDelayed(p, StandInDevice.touchDelayMs);
            }
        }
    }

    @Override
    public String process(AuthenticatorMessage msg) {
        if (msg == null) {
            return null;
        }
        if (msg.getType() == AuthenticatorMessage.MSG_DEREGISTER) {
            SharedPreferences prefs = prefs();
            if (prefs != null) {
                prefs.edit().remove(regKey()).commit();
            }
            return "0";
        }
        return deriveData(msg);
    }

    @Override
    public void startSystemEnrollManger() {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void cancel(Context context) {
        cancel();
    }

    @Override
    public AuthInfo getAuthInfo() {
        return new AuthInfo();
    }

    @Override
    public int init(Context context) {
        return 0;
    }

    @Override
    public String getDeviceId() {
        return StandInDevice.deviceId;
    }

    @Override
    public boolean isSupported() {
        return (StandInDevice.supportedTypes & authType) != 0;
    }

    @Override
    public int[] getIDList() {
        return new int[]{authType};
    }

    /** Forgets a waiting process without answering it (StandInDevice.reset). */
    static void dropPending() {
        synchronized (LOCK) {
            if (pending != null) {
                handler.removeCallbacks(pending);
                pending = null;
            }
        }
    }

    private SharedPreferences prefs() {
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String regKey() {
        return "registered_" + authType;
    }

    private String deriveData(AuthenticatorMessage msg) {
        try {
            String text = StandInDevice.deviceId + authType + msg.getData();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The answer of the simulated finger / face to one process() call. */
    private class Pending implements Runnable {

        private final AuthenticatorMessage msg;
        private final AuthenticatorCallback callback;

        Pending(AuthenticatorMessage msg, AuthenticatorCallback callback) {
            this.msg = msg;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (LOCK) {
                if (pending != this) {
                    return;
                }
                pending = null;
            }
            if (StandInDevice.noMatches > 0) {
                StandInDevice.noMatches--;
                callback.onStatus(103);
                return;
            }
            int result = StandInDevice.nextResult;
            StandInDevice.nextResult = 100;
            if (result != 100) {
                callback.onResult(new AuthenticatorResponse(result, null, "error " + result));
                return;
            }
            String data = deriveData(msg);
            if (msg.getType() == AuthenticatorMessage.MSG_REGISTER) {
                SharedPreferences prefs = prefs();
                if (prefs != null) {
                    prefs.edit().putBoolean(regKey(), true).commit();
                }
            }
            callback.onStatus(100);
            callback.onResult(new AuthenticatorResponse(100, data, null));
        }
    }
}
