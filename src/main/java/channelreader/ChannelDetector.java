/*
 * Finds the ZIP end-of-central-directory record by scanning backwards from the file's end. That
 * record is then used both to read the channel stored as the ZIP comment and to find an APK
 * Signing Block sitting just before the central directory. detectType, readDefault and
 * ChannelReaderV2 all start from findEocd. All ZIP fields are read little-endian by byte-reversing
 * RandomAccessFile's big-endian reads.
 */
package channelreader;

import channelresult.ChannelReadResult;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tells how an APK is signed and reads the channel kept in its ZIP comment.
 */
public class ChannelDetector {
    /**
     * The ZIP end-of-central-directory signature, compared after the four bytes read are reversed.
     */
    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * Fixed length of the record before its variable comment; the comment length sits at offset
     * 20.
     */
    private static final int EOCD_SIZE = 22;
    /**
     * The largest comment a 16-bit length field allows, which bounds how far back the scan goes.
     */
    private static final int MAX_COMMENT = 0xffff;
    static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";

    /**
     * 2 when an APK Signing Block stands before the central directory, 1 when there is none but
     * a v1 signature, else 0.
     */
    public static int detectType(File apk, String pkg) {
        // Any I/O failure here gives 0 without trying the v1 check. That includes a file with no
        // end-of-central-directory record and a signing block whose size is out of range.
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            if (signingBlock(file) != null) {
                return 2;
            }
        } catch (IOException e) {
            return 0;
        }
        // A v1 signature is recognised by any .SF file under META-INF/; the first one found
        // settles the answer.
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                if (name.startsWith("META-INF/") && name.endsWith(".SF")) {
                    return 1;
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    /** The channel is the comment of the ZIP end-of-central-directory record. */
    public static ChannelReadResult readDefault(File apk, String pkg) {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = findEocd(file);
            // The comment length is the unsigned 16-bit field at offset 20, and the comment itself
            // follows the 22-byte record.
            byte[] comment = new byte[readShort(file, eocd + 20)];
            file.seek(eocd + EOCD_SIZE);
            file.readFully(comment);
            return new ChannelReadResult(new String(comment, StandardCharsets.UTF_8).trim(), null);
        } catch (IOException e) {
            // A failed read gives an empty channel with the exception attached, which makes
            // isValid false.
            return new ChannelReadResult("", e);
        }
    }

    static long findEocd(RandomAccessFile file) throws IOException {
        long length = file.length();
        // Tries each start position from length - 22 back to at most 65,535 bytes earlier,
        // stopping at offset 0. A match needs the signature plus a comment length that ends
        // exactly at the file's end, so signature bytes inside a comment are skipped. For a
        // 1,000-byte file with a 10-byte comment, only position 968 passes, since 968 + 22 + 10 =
        // 1,000.
        for (long pos = length - EOCD_SIZE; pos >= 0 && pos >= length - EOCD_SIZE - MAX_COMMENT; pos--) {
            file.seek(pos);
            if (Integer.reverseBytes(file.readInt()) == EOCD_SIGNATURE
                    && pos + EOCD_SIZE + readShort(file, pos + 20) == length) {
                return pos;
            }
        }
        throw new IOException("not a ZIP file: no end of central directory");
    }

    /**
     * The ID-value pairs of the APK Signing Block before the central directory, little-endian,
     * or null when there is none.
     */
    static ByteBuffer signingBlock(RandomAccessFile file) throws IOException {
        long eocd = findEocd(file);
        file.seek(eocd + 16);
        // Offset 16 of the record holds the central directory's start as an unsigned 32-bit value.
        long centralDirectory = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
        // Below 32 there is no room for the smallest block, which is an 8-byte size field plus the
        // 24-byte footer.
        if (centralDirectory < 32) {
            return null;
        }
        // The footer is the 8-byte block size followed by the 16-byte magic, and it ends right at
        // the central directory.
        byte[] footer = new byte[24];
        file.seek(centralDirectory - 24);
        file.readFully(footer);
        if (!SIGNING_BLOCK_MAGIC.equals(new String(footer, 8, 16, StandardCharsets.US_ASCII))) {
            return null;
        }
        // The size counts everything after the leading size field. So the block starts size + 8
        // bytes before the central directory, and its pairs take size - 24 bytes from start + 8; a
        // size of 24 means no pairs.
        long size = ByteBuffer.wrap(footer, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
        long start = centralDirectory - size - 8;
        if (size < 24 || start < 0) {
            throw new IOException("bad APK Signing Block size " + size);
        }
        byte[] pairs = new byte[(int) (size - 24)];
        file.seek(start + 8);
        file.readFully(pairs);
        return ByteBuffer.wrap(pairs).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int readShort(RandomAccessFile file, long pos) throws IOException {
        file.seek(pos);
        // Reads an unsigned little-endian 16-bit value, from 0 to 65,535.
        return Short.toUnsignedInt(Short.reverseBytes(file.readShort()));
    }
}
