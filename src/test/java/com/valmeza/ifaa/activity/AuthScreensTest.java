/*
 * Robolectric tests that drive IFAAManager.sAuth through its default fingerprint and face screens,
 * and the face success tick view on its own. Each screen test calls open, which starts sAuth with
 * the shared recorder, checks that the started intent names the expected screen class, and builds
 * that screen from the intent. A touch, a click or a run of no-matches then has to leave a result
 * code in the recorder: "0" for success, "12" for cancel, "16" for fallback and "14" once the
 * tries are spent. In every one of these cases the screen must also be finishing.
 */
package com.valmeza.ifaa.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ifaa.sdk.api.StandInDevice;
import com.valmeza.ServerTestBase;
import com.valmeza.ifaa.IFAAAuthTypeEnum;
import com.valmeza.ifaa.IFAABaseInfo;
import com.valmeza.ifaa.IFAAManager;
import com.valmeza.ifaa.R;
import com.valmeza.ifaa.views.FaceAuthSuccessView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

public class AuthScreensTest extends ServerTestBase {

    /**
     * One callback is shared by every open call in a test, so recorder.result always holds the
     * latest result, and each assert reads it right after the action it checks.
     */
    private final Recorder recorder = new Recorder();

    /** Runs sAuth with the default screens and opens the screen it starts. */
    private <T extends Activity> T open(IFAAAuthTypeEnum type, String fallbackTitle, Class<T> screen) {
        IFAAManager.sAuth(app, type, "Pay 10 yuan", fallbackTitle, recorder);
        // The screen is read back from the application's shadow rather than built directly, so the
        // test covers which screen sAuth chooses for the auth type.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so the views read by the asserts exist and
        // are wired before open returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void fingerprintScreenShowsTheFlowAndClosesOnSuccess() {
        FingerPrintAuthActivity screen = open(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "Use password", FingerPrintAuthActivity.class);
        assertEquals("Pay 10 yuan", ((TextView) screen.findViewById(R.id.ifaa_reason_title)).getText().toString());
        assertEquals(app.getString(R.string.ifaa_status_waiting), ((TextView) screen.findViewById(R.id.ifaa_status)).getText().toString());
        assertEquals("Use password", ((TextView) screen.findViewById(R.id.ifaa_fallback)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ifaa_powered_by).getVisibility());
        touch();
        assertEquals("0", recorder.result.getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fingerprintCancelAndFallback() {
        FingerPrintAuthActivity screen = open(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "Use password", FingerPrintAuthActivity.class);
        screen.findViewById(R.id.ifaa_cancel).performClick();
        assertEquals("12", recorder.result.getCode());
        assertTrue(screen.isFinishing());

        // A fresh IFAABaseInfo turns the powered-by flag off, and the next screen must show the
        // label as GONE, so the flag has to outlive that object.
        new IFAABaseInfo(app).setShowPowerByIfaaTv(false);
        screen = open(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "Use password", FingerPrintAuthActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.ifaa_powered_by).getVisibility());
        screen.findViewById(R.id.ifaa_fallback).performClick();
        assertEquals("16", recorder.result.getCode());
        assertTrue(screen.isFinishing());

        // An empty fallback title must hide the fallback button, while cancel still reports "12".
        screen = open(IFAAAuthTypeEnum.AUTHTYPE_FINGERPRINT, "", FingerPrintAuthActivity.class);
        assertEquals(View.GONE, screen.findViewById(R.id.ifaa_fallback).getVisibility());
        screen.findViewById(R.id.ifaa_cancel).performClick();
        assertEquals("12", recorder.result.getCode());
    }

    @Test
    public void faceScreenPlaysTheTickThenCloses() {
        grantCamera();
        FaceAuthActivity screen = open(IFAAAuthTypeEnum.AUTHTYPE_FACE, "", FaceAuthActivity.class);
        // Unlike a finished flow, the face screen must stay open until the match arrives.
        assertFalse(screen.isFinishing());
        touch();
        assertEquals("0", recorder.result.getCode());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ifaa_face_success).getVisibility());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void faceTickRunsOnceEachStartAndCentresOnItsSize() throws Exception {
        // A one-element array lets the lambda count calls, because a captured local must be
        // effectively final.
        int[] finished = {0};
        FaceAuthSuccessView view = new FaceAuthSuccessView(app);
        view.setOnFinishListener(() -> finished[0]++);
        // The view is started twice with a touch after each start; a count of 2 proves the
        // listener fires once per start and not only once per view.
        view.startAnimation(0);
        touch();
        view.startAnimation(0);
        touch();
        assertEquals(2, finished[0]);

        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        // centerX has no getter, so it is read by reflection; laid out at 400 by 300, it must be
        // half the width, 200.
        Field centerX = FaceAuthSuccessView.class.getDeclaredField("centerX");
        centerX.setAccessible(true);
        assertEquals(200f, centerX.getFloat(view), 0f);
    }

    @Test
    public void faceNoMatchRetriesUntilTheTriesAreSpent() {
        grantCamera();
        // Two tries are allowed and the device fails three matches. The first failure puts the
        // status back to waiting, and the second spends the tries and reports "14". One failure is
        // left unused, which proves no third try was made.
        IFAAManager.setAuthNumber(2);
        StandInDevice.noMatches = 3;
        FaceAuthActivity screen = open(IFAAAuthTypeEnum.AUTHTYPE_FACE, "", FaceAuthActivity.class);
        touch();
        assertEquals(app.getString(R.string.ifaa_status_waiting), ((TextView) screen.findViewById(R.id.ifaa_status)).getText().toString());
        touch();
        assertEquals("14", recorder.result.getCode());
        assertEquals("two tries, no third", 1, StandInDevice.noMatches);
        assertTrue(screen.isFinishing());
    }
}
