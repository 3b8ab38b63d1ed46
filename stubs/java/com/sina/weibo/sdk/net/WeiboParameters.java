// Stand-in for the Weibo Android SDK: the parameters of an API request, in insertion order.
package com.sina.weibo.sdk.net;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {

    private final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    public WeiboParameters(String appKey) {
    }

    public void add(String key, String value) {
        mParams.put(key, value);
    }

    /** Returns "k1=v1&k2=v2" with keys and values URL-encoded as UTF-8. */
    String encode() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            sb.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }
}
