/*
 * Empty subclass that inherits all its behaviour unchanged from AbsWXPayCallbackActivity.
 */
package tech.talmevel.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
