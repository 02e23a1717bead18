/*
 * Robolectric tests of channel handling: reading the channel from a signing-block pair or a ZIP
 * comment, checking it with the test server, sending it to the vendor app, storing the verdict,
 * and answering from the store after a relaunch. Each test installs a crafted APK first, then
 * drives the manager or loader and pumps the main looper until answers arrive.
 */
package com.vivo.unionsdk.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.vivo.unionsdk.Apks;
import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.SdkTestBase;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.cmd.SendChannelInfoCommand;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import channelreader.ChannelReaderV2;

public class ChannelJobTest extends SdkTestBase {

    /**
     * Asks through the callback API, waits until an answer arrives, and insists that exactly one
     * has arrived by then.
     */
    private String channelFor(ChannelInfoManager manager) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        manager.getCpChannelInfo(answers::add);
        await(() -> !answers.isEmpty());
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /**
     * Calls the loader directly, bypassing the manager and the server check, and returns its first
     * answer.
     */
    private String read() throws InterruptedException {
        List<String> answers = new ArrayList<>();
        ChannelInfoLoader.loadChannelInfo(app, answers::add);
        await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void allowedChannelIsVerifiedSentToTheVendorAppAndRemembered() throws Exception {
        Apks.install(app, Apks.v2Signed(ChannelReaderV2.CHANNEL_BLOCK_ID, "store-v2"));
        server.allowChannels("store-v2");
        ChannelInfoManager manager = ChannelInfoManager.getInstance();
        manager.init(app);

        assertEquals("store-v2", channelFor(manager));
        // Status 1 is what an allowed channel leaves in the store; the third test expects 0 for a
        // refused one.
        assertEquals(1, ModelListStore.getInstance(app).getChannelStatus());
        // The first broadcast must go to the vendor package, carrying the command key and the
        // channel in its JSON.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CommandClient.VENDOR_PACKAGE, sent.getPackage());
        assertEquals(SendChannelInfoCommand.KEY, sent.getStringExtra(CommandClient.EXTRA_COMMAND_KEY));
        assertTrue(sent.getStringExtra(CommandClient.EXTRA_JSON_ARG).contains("store-v2"));

        // A later launch answers from the store: no read, no second check.
        int checks = server.received("/ops/allowChannelInfo").size();
        // An APK with another channel shows that the answer below comes from stored state, since
        // relaunch resets only memory.
        Apks.install(app, Apks.zip("other", false));
        relaunch();
        ChannelInfoManager.getInstance().init(app);
        assertEquals("store-v2", channelFor(ChannelInfoManager.getInstance()));
        assertEquals(checks, server.received("/ops/allowChannelInfo").size());
    }

    @Test
    public void channelIsReadFromSigningBlockOrZipComment() throws Exception {
        Apks.install(app, Apks.v2Signed(ChannelReaderV2.CHANNEL_BLOCK_ID, "from-block"));
        assertEquals("from-block", read());
        // A pair under any other id is ignored, giving an empty channel.
        Apks.install(app, Apks.v2Signed(ChannelReaderV2.CHANNEL_BLOCK_ID + 1, "foreign-pair"));
        assertEquals("", read());
        // A v1 signature file does not stop the comment being read.
        Apks.install(app, Apks.zip("from-v1-comment", true));
        assertEquals("from-v1-comment", read());
        Apks.install(app, Apks.zip("from-comment", false));
        assertEquals("from-comment", read());
        // Bytes that are not a ZIP read as empty rather than failing.
        Apks.install(app, "not a zip at all".getBytes());
        assertEquals("", read());
    }

    @Test
    public void emptyDeniedAndFailedChecks() throws Exception {
        // No comment means no channel: the answer is empty and the server is never asked.
        Apks.install(app, Apks.zip(null, false));
        ChannelInfoManager manager = ChannelInfoManager.getInstance();
        manager.init(app);
        assertEquals("", channelFor(manager));
        assertTrue(server.received("/ops/allowChannelInfo").isEmpty());
        // A re-read that finds nothing leaves the next re-read free to run.
        manager.requestChannelInfo();
        assertEquals("", channelFor(manager));

        Apks.install(app, Apks.zip("store-x", false));
        manager.requestChannelInfo();
        // This server never allowed store-x, so the check refuses it; waiting here lets the read
        // finish first.
        await(() -> "store-x".equals(manager.getChannelInfo()));
        assertEquals("channel not allowed", channelFor(manager));
        assertEquals(0, ModelListStore.getInstance(app).getChannelStatus());
        // getCpChannelInfo racing the read may send a second check: let its answer land first.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        relaunch();
        // With the check failing outright, the callback gets an empty channel and a 9019 report
        // arrives.
        server.fail("/ops/allowChannelInfo");
        ChannelInfoManager.getInstance().init(app);
        assertEquals("", channelFor(ChannelInfoManager.getInstance()));
        await(() -> server.events("9019").size() == 1);
        assertEquals("-2", server.events("9019").get(0).get("custom1"));
    }
}
