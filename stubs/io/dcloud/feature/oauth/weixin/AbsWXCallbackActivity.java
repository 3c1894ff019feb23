// Stand-in for the app host's (DCloud) WeChat login callback base: a plain activity that closes.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host program would hand the intent to WeChat's SDK here; the stand-in just closes.
        finish();
    }
}
