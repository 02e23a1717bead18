/*
 * Test helpers that build small ZIP files, optionally with a comment, a v1 signature file or an
 * APK Signing Block holding one ID-value pair. They install one by pointing the Robolectric
 * package's sourceDir at a copy in the cache directory, so channel readers under test read these
 * bytes as the app's own APK.
 */
package com.vivo.unionsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes APK-like files that carry a channel, and makes one the app's installed APK.
 */
public final class Apks {
    private Apks() {
    }

    /** A ZIP with the given comment, and a v1 signature file when asked. */
    public static byte[] zip(String comment, boolean v1Signed) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[] {1, 2, 3});
            if (v1Signed) {
                zip.putNextEntry(new ZipEntry("META-INF/CERT.SF"));
                zip.write("Signature-Version: 1.0\n".getBytes(StandardCharsets.US_ASCII));
            }
            if (comment != null) {
                // The comment goes into the end record written on close, so it must be set before
                // the stream is closed.
                zip.setComment(comment);
            }
        }
        return bytes.toByteArray();
    }

    /** A ZIP with an APK Signing Block before its central directory holding one ID-value pair. */
    public static byte[] v2Signed(int id, String value) throws Exception {
        byte[] zip = zip(null, false);
        // No comment was set, so the end record is exactly the last 22 bytes; its field at offset
        // 16 holds the central directory start.
        int eocd = zip.length - 22;
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        int centralDirectory = in.getInt(eocd + 16);
        byte[] text = value.getBytes(StandardCharsets.UTF_8);
        int pairsSize = 12 + text.length;
        ByteBuffer block = ByteBuffer.allocate(8 + pairsSize + 24).order(ByteOrder.LITTLE_ENDIAN);
        // Layout: block size, one length-prefixed pair (4-byte id, then value), block size again,
        // 16-byte magic; value "ab" gives pairsSize 14, size fields of 38 and a 46-byte block.
        block.putLong(pairsSize + 24).putLong(4 + text.length).putInt(id).put(text)
                .putLong(pairsSize + 24).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        out.put(zip, 0, centralDirectory).put(block.array()).put(zip, centralDirectory, zip.length - centralDirectory);
        // The block shifts the central directory, so the moved end record's offset field is raised
        // by the block length.
        out.putInt(block.capacity() + eocd + 16, centralDirectory + block.capacity());
        return out.array();
    }

    public static void install(Context context, byte[] apk) throws Exception {
        // Each call overwrites the same file, so the last install wins.
        File file = new File(context.getCacheDir(), "base.apk");
        Files.write(file.toPath(), apk);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.sourceDir = file.getPath();
    }
}
