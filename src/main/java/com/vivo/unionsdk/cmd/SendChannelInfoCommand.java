/*
 * A command with key sendChannelInfo whose JSON arguments hold one channelInfo value.
 */
package com.vivo.unionsdk.cmd;

import org.json.JSONException;

/**
 * Hands the app's channel to the vendor's app.
 */
public class SendChannelInfoCommand extends BaseCommand {
    public static final String KEY = "sendChannelInfo";

    public SendChannelInfoCommand() {
        super(KEY);
    }

    /**
     * A second call replaces the earlier channel. A JSONException is rethrown unchecked.
     */
    public void setParams(String channelInfo) {
        try {
            args.put("channelInfo", channelInfo);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
