package channelresult;

import android.text.TextUtils;

/**
 * The channel read from the APK, or the exception that stopped the read.
 */
public class ChannelReadResult {
    private final String channelInfo;

    public Exception exception;

    public ChannelReadResult(String channelInfo, Exception exception) {
        this.channelInfo = channelInfo;
        this.exception = exception;
    }

    public String getChannelInfo() {
        return channelInfo;
    }

    /**
     * Valid only with no exception and a non-empty channel; an empty read without error is still
     * invalid.
     */
    public boolean isValid() {
        return exception == null && !TextUtils.isEmpty(channelInfo);
    }
}
