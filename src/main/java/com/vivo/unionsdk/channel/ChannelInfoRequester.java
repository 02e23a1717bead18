/*
 * Sends the package name and channel string to a check endpoint and maps the reply onto the
 * integer codes ChannelVerifyCallback expects. A parser builds a ChannelCheckResponse from the
 * JSON fields code, message and data. The listener turns a 200 reply into 1 or 0 from the allow
 * flag, and any other code into -2. A failure yields -2 when it carries a non-zero error code and
 * -1 when the error is null or its code is 0, both with a null message.
 */
package com.vivo.unionsdk.channel;

import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.DataParser;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.utils.JsonParser;

import java.util.HashMap;

import org.json.JSONObject;

public class ChannelInfoRequester {

    private final static String CHANNEL_REQUEST_URL = "https://joint.sdk-vendor.example/ops/allowChannelInfo";

    public static void checkChannelInfo(String appPackage, String channelInfo,
            final ChannelInfoManager.ChannelVerifyCallback callback) {
        HashMap<String, String> values = new HashMap<>();
        values.put("channelInfo", channelInfo);
        values.put("appPackage", appPackage);
        NetRequest.request(CHANNEL_REQUEST_URL, values, new DataLoadListener() {
            @Override
            public void onDataLoadFailed(DataLoadError error) {
                callback.onVerifyResult((null != error && error.getErrorCode() != 0) ? -2 : -1, null);
            }

            public void onDataLoadSucceeded(LoadResult loadResult) {
                // The cast holds because the parser passed below builds a ChannelCheckResponse.
                ChannelCheckResponse result = (ChannelCheckResponse) loadResult;
                if (result.isSuccess()) {
                    int allowed = (result.isAllowed() ? 1 : 0);
                    callback.onVerifyResult(allowed, result.getMessage());
                } else {
                    callback.onVerifyResult(-2, result.getMessage());
                }
            }
        }, new DataParser() {
            @Override
            protected LoadResult parseData(JSONObject json) {
                ChannelCheckResponse result = new ChannelCheckResponse();
                result.setStatusCode(JsonParser.getInt(json, "code"));
                result.setMessage(JsonParser.getString(json, "message"));
                result.setAllowed(JsonParser.getBoolean(json, "data").booleanValue());
                return result;
            }
        });
    }
}
