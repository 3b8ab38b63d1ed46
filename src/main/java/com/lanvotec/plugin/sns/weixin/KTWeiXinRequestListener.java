/*
 * The single callback through which KTWeiXinRequest.onResp hands over each WeChat response.
 */
package com.lanvotec.plugin.sns.weixin;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Hears the WeChat app's answer to the plugin's last request.
 */
public interface KTWeiXinRequestListener {

    void onWeiXinRequestListener(BaseResp resp);
}
