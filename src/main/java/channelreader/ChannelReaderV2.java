/*
 * Reads the channel from an APK Signing Block by walking its ID-value pairs until one carries
 * CHANNEL_BLOCK_ID. A missing block, a malformed pair or no matching pair each end as an empty
 * channel with the exception attached.
 */
package channelreader;

import channelresult.ChannelReadResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A v2-signed APK keeps its channel as an ID-value pair of the APK Signing Block.
 */
public class ChannelReaderV2 {
    /** The ID of the SDK's channel pair in the APK Signing Block. */
    public static final int CHANNEL_BLOCK_ID = 0x434e4c31;

    public static ChannelReadResult read(File apk, String pkg) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            ByteBuffer pairs = ChannelDetector.signingBlock(file);
            if (pairs == null) {
                throw new IOException("no APK Signing Block");
            }
            // Each pair is an 8-byte length, then a 4-byte ID, then length - 4 value bytes. Fewer
            // than 12 bytes left cannot hold another length and ID.
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                // A length under 4 cannot cover the ID, and a length past the remaining bytes
                // would read beyond the block.
                if (length < 4 || length > pairs.remaining()) {
                    throw new IOException("bad ID-value pair length " + length);
                }
                int id = pairs.getInt();
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                // The first pair with the channel ID wins; its value is decoded as UTF-8 and
                // trimmed.
                if (id == CHANNEL_BLOCK_ID) {
                    return new ChannelReadResult(new String(value, StandardCharsets.UTF_8).trim(), null);
                }
            }
            throw new IOException("no channel in the APK Signing Block");
        } catch (IOException e) {
            return new ChannelReadResult("", e);
        }
    }
}
