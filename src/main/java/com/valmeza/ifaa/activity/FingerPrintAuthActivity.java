/*
 * Shows the default fingerprint screen, which the handlers drive through the static updateStatus.
 * Statics hold the latest status, the info the page needs and a pending-start flag, so statuses
 * sent before onCreate are shown when the page is created. The fallback button sets a static flag
 * and cancels the authenticator. The handler's onResult reads that flag to report a fallback
 * instead of a cancel, then clears it. FaceAuthActivity also uses start and statusText.
 */
package com.valmeza.ifaa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.R;

/**
 * Default fingerprint screen. The handlers drive it through updateStatus: the first
 * STATUS_WAITING_FOR_INPUT opens it and RESULT_COMPLETED closes it.
 */
public class FingerPrintAuthActivity extends Activity {

    private static FingerPrintAuthActivity instance;
    private static IFAABaseInfo baseInfo;
    private static AuthStatusCode status;
    /**
     * Started but not yet created; statuses until then are kept in status.
     */
    private static boolean starting = false;
    /**
     * Set by the fallback button; it stays set until a handler's onResult reads it and clears it.
     */
    private static boolean fallbackSelected = false;

    private TextView statusText;

    public static boolean isFallbackSelected() {
        return fallbackSelected;
    }

    public static void setFallbackSelected(boolean selected) {
        fallbackSelected = selected;
    }

    /**
     * While a page is live, every status goes to it. With no page, only a waiting status opens
     * one, and only once while a start is pending.
     */
    public static void updateStatus(IFAABaseInfo info, AuthStatusCode code, boolean isReg) {
        status = code;
        if (instance != null) {
            instance.showStatus(code);
        } else if (code == AuthStatusCode.STATUS_WAITING_FOR_INPUT && !starting) {
            baseInfo = info;
            starting = true;
            start(info.getContext(), FingerPrintAuthActivity.class);
        } else if (code == AuthStatusCode.RESULT_COMPLETED) {
            starting = false;
        }
    }

    /**
     * Without an Activity context, the intent needs FLAG_ACTIVITY_NEW_TASK, so the flag is added
     * for any other kind of context.
     */
    static void start(Context context, Class<? extends Activity> screen) {
        Intent intent = new Intent(context, screen);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ifaa_fingerprint_auth_activity);
        // From here on, statuses go straight to this page, and the pending start is over.
        instance = this;
        starting = false;
        ((TextView) findViewById(R.id.ifaa_reason_title)).setText(baseInfo.getReasionTitle());
        statusText = findViewById(R.id.ifaa_status);
        findViewById(R.id.ifaa_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                baseInfo.getAuthenticator().cancel();
            }
        });
        // The fallback button is shown and wired only when a fallback title is set; otherwise it
        // keeps the visibility the layout gives it.
        Button fallback = findViewById(R.id.ifaa_fallback);
        if (!TextUtils.isEmpty(baseInfo.getFallbackTitle())) {
            fallback.setText(baseInfo.getFallbackTitle());
            fallback.setVisibility(View.VISIBLE);
            fallback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before cancel, so the handler's onResult for that cancel
                    // sees it and reports a fallback.
                    setFallbackSelected(true);
                    baseInfo.getAuthenticator().cancel();
                }
            });
        }
        // Boolean.TRUE.equals counts a null setting as false.
        findViewById(R.id.ifaa_powered_by).setVisibility(
                Boolean.TRUE.equals(baseInfo.getShowPowerByIfaaTv()) ? View.VISIBLE : View.GONE);
        showStatus(status);
    }

    private void showStatus(AuthStatusCode code) {
        // Completion closes the page and leaves the text unchanged.
        if (code == AuthStatusCode.RESULT_COMPLETED) {
            finish();
            return;
        }
        int text = statusText(code);
        if (text != 0) {
            statusText.setText(text);
        }
    }

    /**
     * The words for a status, or 0 for one that changes nothing on screen.
     */
    static int statusText(AuthStatusCode code) {
        // Canceled and fallback share one text. RESULT_COMPLETED and any status not listed give 0.
        switch (code) {
            case STATUS_WAITING_FOR_INPUT:
                return R.string.ifaa_status_waiting;
            case STATUS_INPUTTING:
                return R.string.ifaa_status_inputting;
            case STATUS_NO_MATCH:
                return R.string.ifaa_status_no_match;
            case RESULT_SUCCESS:
                return R.string.ifaa_status_success;
            case RESULT_FAIL:
                return R.string.ifaa_status_fail;
            case RESULT_TIMEOUT:
                return R.string.ifaa_status_timeout;
            case RESULT_SYSTEMBLOCK:
                return R.string.ifaa_status_locked;
            case RESULT_CANCELED:
            case RESULT_FALLBACK:
                return R.string.ifaa_status_canceled;
            default:
                return 0;
        }
    }

    @Override
    public void finish() {
        if (instance == this) {
            instance = null;
        }
        super.finish();
    }
}
