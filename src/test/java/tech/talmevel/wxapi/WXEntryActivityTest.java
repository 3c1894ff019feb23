package tech.talmevel.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /**
     * WeChat looks the entries up by name in the app's wxapi package; both must be exported and
     * start (the host's base then closes them).
     */
    @Test
    public void entriesAreDeclaredWhereWeChatLooksAndStart() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (Class<? extends Activity> entry : new Class[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            ActivityInfo info = pm.getActivityInfo(new ComponentName("tech.talmevel", "tech.talmevel.wxapi." + entry.getSimpleName()), 0);
            assertTrue(info.exported);
            Activity activity = Robolectric.buildActivity(entry).setup().get();
            assertTrue(activity.isFinishing());
        }
    }
}
