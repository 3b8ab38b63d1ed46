/*
 * Gives KTWeiXinRequest the class name and package that the WeChat app answers to, and adds
 * nothing.
 */
package com.lanvotec.example.wxapi;

import com.lanvotec.plugin.sns.weixin.KTWeiXinRequest;

public class WXEntryActivity extends KTWeiXinRequest {
}
