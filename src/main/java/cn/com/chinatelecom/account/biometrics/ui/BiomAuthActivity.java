/*
 * Builds the biometric login screen from the page config held by PageConfigManager, using its
 * layout id and an array of view ids read by position. Close, back and the other-way button each
 * report a result code through AuthSession.notifyResult and then close the page. The login icon
 * and login text both run login, which needs the privacy checkbox ticked, then a valid session,
 * then IFAA authentication with the session's auth code. A successful authentication becomes a
 * JSON answer holding an access code that AccountSdk returns for the session id and key. The
 * static instance lets other code reach the live page, for example to close it through finishAuth.
 */
package cn.com.chinatelecom.account.biometrics.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.chinatelecom.account.api.AccountSdk;
import cn.com.chinatelecom.account.api.AuthConstants;
import cn.com.chinatelecom.account.api.util.ResultBuilder;
import cn.com.chinatelecom.account.biometrics.support.AuthResult;
import cn.com.chinatelecom.account.biometrics.support.AuthResultCallback;
import cn.com.chinatelecom.account.biometrics.support.AuthSession;
import cn.com.chinatelecom.account.biometrics.support.IfaaAuthenticator;
import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.internal.PageConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Biometric login page, laid out from the AuthPageConfig. Login (after the privacy agreement is
 * accepted) runs IFAA authentication with the pre-login session's server message and answers the
 * session's listener through AuthSession.notifyResult.
 */
public class BiomAuthActivity extends Activity {

    /**
     * Result codes passed to ResultBuilder for a cancel, for choosing another way, and for a
     * missing or invalid pre-login session; the listener receives them through
     * AuthSession.notifyResult.
     */
    public static final int RESULT_CODE_CANCEL = 80200;
    public static final int RESULT_CODE_OTHER_WAY = 80201;
    public static final int RESULT_CODE_NO_SESSION = 80202;

    /**
     * The most recently created page; onDestroy clears it.
     */
    private static BiomAuthActivity instance;

    /**
     * Read from the launching intent's "authType" extra and defaulting to fingerprint; it picks
     * face or fingerprint texts and icons and is passed on to the authenticator.
     */
    private int authType;
    private AuthPageConfig config;
    private CheckBox privacyCheckBox;

    public static BiomAuthActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        authType = getIntent().getIntExtra("authType", AuthConstants.AUTH_FINGERPRINT);
        // The config must already be set in PageConfigManager when this page starts, because the
        // layout and every view id used below come from it.
        config = PageConfigManager.getInstance().getConfig();
        setContentView(config.getBiomAuthActivityLayoutId());
        // Positions used below: 0 close, 1 title, 2 number, 4 login icon, 5 login text, 6 other
        // way, 7 privacy checkbox, 8 agreement link.
        int[] ids = config.getBiomAuthActivityViewIds();
        boolean face = authType == AuthConstants.AUTH_FACE;

        findViewById(ids[0]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerAndClose(RESULT_CODE_CANCEL, "用户取消登录");
            }
        });
        ((TextView) findViewById(ids[1])).setText(face ? config.getFaceTitle() : config.getFingerprintTitle());
        ((TextView) findViewById(ids[2])).setText(AuthSession.getNumber());
        // One listener is shared by the icon and the text, so tapping either one starts the same
        // login.
        View.OnClickListener login = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        };
        ImageView loginIcon = findViewById(ids[4]);
        loginIcon.setImageResource(face ? config.getFaceIcon() : config.getFingerprintIcon());
        loginIcon.setOnClickListener(login);
        TextView loginText = findViewById(ids[5]);
        loginText.setText(face ? config.getFaceText() : config.getFingerprintText());
        loginText.setOnClickListener(login);
        findViewById(ids[6]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerAndClose(RESULT_CODE_OTHER_WAY, "用户选择其他方式登录");
            }
        });
        privacyCheckBox = findViewById(ids[7]);
        findViewById(ids[8]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreement();
            }
        });
    }

    /**
     * Back counts as a cancel, so the listener gets RESULT_CODE_CANCEL before the page closes.
     */
    @Override
    public void onBackPressed() {
        answerAndClose(RESULT_CODE_CANCEL, "用户取消登录");
    }

    /**
     * Checks run in order. An unticked agreement shows the dialog and stops. An invalid session
     * reports RESULT_CODE_NO_SESSION but leaves the page open. Otherwise IFAA authentication runs,
     * and its callback sends the answer.
     */
    private void login() {
        if (!privacyCheckBox.isChecked()) {
            showPrivacyDialog();
            return;
        }
        if (!AuthSession.hasValidSession()) {
            answer(ResultBuilder.build(RESULT_CODE_NO_SESSION, "预取号结果无效，请重新预取号"));
            return;
        }
        new IfaaAuthenticator().authenticate(this, authType, AuthSession.getAuthCode(), new AuthResultCallback() {
            @Override
            public void onResult(AuthResult result) {
                // A nonzero IFAA code is forwarded as it is, together with its message.
                if (result.code != 0) {
                    answer(ResultBuilder.build(result.code, result.message));
                    return;
                }
                // The access code is fetched only after authentication succeeds, using the session
                // id and key saved at pre-login.
                String accessCode = AccountSdk.getInstance().getAccessCode(AuthSession.getSessionId(), AuthSession.getSessionKey());
                try {
                    // The success answer is
                    // {"result":0,"msg":"success","data":{"accessCode":...},"ifaaMsg":...}, where
                    // ifaaMsg is the message of the IFAA result.
                    answer(new JSONObject()
                            .put("result", 0)
                            .put("msg", "success")
                            .put("data", new JSONObject().put("accessCode", accessCode))
                            .put("ifaaMsg", result.message)
                            .toString());
                } catch (JSONException e) {
                    // If building the JSON fails, code 80454 with the exception message is sent in
                    // place of the success answer.
                    answer(ResultBuilder.build(80454, e.getMessage()));
                }
            }
        });
    }

    /**
     * Each answer is tagged with the session id as it is at the moment of the call.
     */
    private void answer(String json) {
        AuthSession.notifyResult(getApplicationContext(), json, AuthSession.getSessionId());
    }

    /**
     * The answer is sent before finish, so the listener has the result by the time the page
     * closes.
     */
    private void answerAndClose(int code, String msg) {
        answer(ResultBuilder.build(code, msg));
        finish();
    }

    /**
     * Dialog built from the config's privacy layout. The button at ids[1] only dismisses it; the
     * one at ids[2] ticks the checkbox and calls login again, which then passes the agreement
     * check.
     */
    private void showPrivacyDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(config.getPrivacyDialogLayoutId());
        int[] ids = config.getPrivacyDialogViewIds();
        dialog.findViewById(ids[1]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(ids[2]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                privacyCheckBox.setChecked(true);
                login();
            }
        });
        dialog.show();
    }

    /**
     * The agreement page: the config's webview layout in a full-screen dialog.
     */
    private void showAgreement() {
        // The dialog uses a light, no-action-bar theme, and its window is then set to match the
        // parent in both directions so the agreement fills the screen.
        final Dialog page = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        page.setContentView(config.getWebviewActivityLayoutId());
        page.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int[] ids = config.getWebviewActivityViewIds();
        page.findViewById(ids[0]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.dismiss();
            }
        });
        final ProgressBar progressBar = page.findViewById(ids[1]);
        WebView webView = page.findViewById(ids[2]);
        // The progress bar follows page loading and is hidden once progress reaches 100.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        // The agreement address comes from AuthSession, asked with a null argument.
        webView.loadUrl(AuthSession.getProtocolUrl(null));
        page.show();
    }

    /**
     * Closes the page; callable from any thread.
     */
    public void finishAuth() {
        // finish is posted to the UI thread, so callers on other threads can close the page this
        // way.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The reference is cleared only while it still points here, so destroying an older page
        // does not wipe a newer page's reference.
        if (instance == this) {
            instance = null;
        }
    }
}
