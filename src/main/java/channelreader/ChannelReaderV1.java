package channelreader;

import channelresult.ChannelReadResult;

import java.io.File;

/**
 * A v1-signed APK keeps its channel in the ZIP comment, as an unsigned one does.
 */
public class ChannelReaderV1 {
    /**
     * Reading the comment is enough because v1 signing does not cover the ZIP comment.
     */
    public static ChannelReadResult read(File apk, String pkg) {
        return ChannelDetector.readDefault(apk, pkg);
    }
}
