/*
 * Empty subclass that inherits all its behaviour unchanged from AbsWXCallbackActivity.
 */
package tech.talmevel.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
