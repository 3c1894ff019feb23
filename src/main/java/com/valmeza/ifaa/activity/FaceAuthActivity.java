/*
 * Shows the default face screen and takes TEE statuses through the static updateStatus, which the
 * registration and authentication handlers call. Statics hold the latest status, a pending-start
 * flag and a no-match counter, so statuses that arrive before onCreate are shown once the page
 * exists. A no-match is retried through the handler passed in until the counter reaches the limit;
 * then the page closes and the callback gets an auth failure. Opening uses
 * FingerPrintAuthActivity.start, and the words for each status come from
 * FingerPrintAuthActivity.statusText.
 */
package com.valmeza.ifaa.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valmeza.ifaa.AuthStatusCode;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAACommon;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.auth.AuthHandler;
import com.valmeza.ifaa.auth.RegistrationHandler;
import com.valmeza.ifaa.bean.IFAAResult;
import com.valmeza.ifaa.biz.IFAACallback;
import com.valmeza.ifaa.views.FaceAuthSuccessView;

/**
 * Default face screen, opened and closed like FingerPrintAuthActivity. A no-match sends the
 * message to the TEE again until IFAAManager.getAuthNumber() tries are spent; a success plays
 * the tick and closes when it has finished.
 */
public class FaceAuthActivity extends Activity {

    private static FaceAuthActivity instance;
    private static IFAABaseInfo baseInfo;
    private static AuthStatusCode status;
    private static boolean starting = false;
    /**
     * Counts no-matches since the page was last opened; it is reset when a waiting status opens
     * the page.
     */
    private static int noMatchCount = 0;

    private TextView statusText;
    private FaceAuthSuccessView successView;
    private boolean playingSuccess = false;

    public static void updateStatus(boolean isReg, RegistrationHandler registrationHandler, AuthHandler authHandler,
                                    IFAABaseInfo info, AuthStatusCode code, IFAACallback callback) {
        status = code;
        // The counter is raised before the comparison. With a limit of 3, the first and second
        // no-match resend the message (1<3, 2<3), and the third ends the attempt.
        if (code == AuthStatusCode.STATUS_NO_MATCH && ++noMatchCount < IFAAManager.getAuthNumber()) {
            // Only the handler that matches isReg is used. The registration handler passes null
            // for authHandler.
            if (isReg) {
                registrationHandler.resendRegMessage();
            } else {
                authHandler.resendAuthMessage();
            }
        } else if (code == AuthStatusCode.STATUS_NO_MATCH) {
            // The status becomes completed and starting is cleared, so a later attempt can open
            // the screen again.
            status = AuthStatusCode.RESULT_COMPLETED;
            starting = false;
            if (instance != null) {
                instance.finish();
            }
            callback.onResult(new IFAAResult(IFAACommon.IFAA_STATUS_RESULT_AUTH_FAIL, "人脸验证失败，已达到最大尝试次数"));
        } else if (instance != null) {
            instance.showStatus(code);
        } else if (code == AuthStatusCode.STATUS_WAITING_FOR_INPUT && !starting) {
            // No page yet: the first waiting status stores the info for onCreate, marks a start as
            // pending so that repeated waiting statuses open no second page, and resets the
            // counter.
            baseInfo = info;
            starting = true;
            noMatchCount = 0;
            FingerPrintAuthActivity.start(info.getContext(), FaceAuthActivity.class);
        } else if (code == AuthStatusCode.RESULT_COMPLETED) {
            // If completion arrives before the page is created, the pending flag is dropped; when
            // the page is then created it reads RESULT_COMPLETED and closes itself.
            starting = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ifaa_face_auth_activity);
        instance = this;
        starting = false;
        statusText = findViewById(R.id.ifaa_status);
        successView = findViewById(R.id.ifaa_face_success);
        findViewById(R.id.ifaa_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes to the authenticator; the page closes later, when the handler
                // reports RESULT_COMPLETED.
                baseInfo.getAuthenticator().cancel();
            }
        });
        // Shows whatever status arrived while the page was starting.
        showStatus(status);
    }

    /**
     * A success starts the tick and sets playingSuccess, so the RESULT_COMPLETED that follows does
     * not close the page; the animation's finish listener closes it instead.
     */
    private void showStatus(AuthStatusCode code) {
        if (code == AuthStatusCode.RESULT_SUCCESS) {
            playingSuccess = true;
            successView.setVisibility(View.VISIBLE);
            successView.setOnFinishListener(new FaceAuthSuccessView.AnimationFinishListener() {
                @Override
                public void onFinished() {
                    finish();
                }
            });
            successView.startAnimation(0);
        }
        if (code == AuthStatusCode.RESULT_COMPLETED) {
            if (!playingSuccess) {
                finish();
            }
            return;
        }
        // A success and the other statuses also change the text whenever statusText gives a
        // nonzero id.
        int text = FingerPrintAuthActivity.statusText(code);
        if (text != 0) {
            statusText.setText(text);
        }
    }

    @Override
    public void finish() {
        // Clearing instance in finish, not in onDestroy, makes updateStatus stop sending statuses
        // to a closing page right away.
        if (instance == this) {
            instance = null;
        }
        super.finish();
    }
}
