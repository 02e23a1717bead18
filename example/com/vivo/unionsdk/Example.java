/*
 * Drives the SDK through one game session in a Robolectric test. It primes the base class's server
 * with an allowed channel, a config value and two shortcuts, installs a v2-signed APK carrying
 * that channel, and then calls each manager in turn. Each callback result goes through answer,
 * which records a job name and prints its value. waitFor, or the base class's await, holds the
 * test until that job or server event shows up, so each step starts only after the one before has
 * answered. At the end it prints every request the server got on six endpoint paths.
 */
package com.vivo.unionsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.CookieManager;

import com.vivo.unionsdk.channel.ChannelInfoManager;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.cmd.SendChannelInfoCommand;
import com.vivo.unionsdk.config.UnionConfigManager;
import com.vivo.unionsdk.manager.AuthenticManager;
import com.vivo.unionsdk.manager.ConnectDegradeManager;
import com.vivo.unionsdk.manager.CookieShareManager;
import com.vivo.unionsdk.manager.PackageVersionUtils;
import com.vivo.unionsdk.manager.PrivacyManager;
import com.vivo.unionsdk.open.AuthenticCallback;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.report.DataReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import account.AccountInfo;
import account.AccountStore;
import channelreader.ChannelReaderV2;

/**
 * A game's part, once per job, against the vendor's server stand-in: run with
 * {@code mvn -B test -Dtest=Example}.
 */
public class Example extends SdkTestBase {

    /**
     * Job names answered so far. It is a copy-on-write list because callbacks may add to it from
     * other threads while the test thread polls contains.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();

    private void answer(String job, Object value) {
        answers.add(job);
        System.out.println(job + ": " + value);
    }

    /**
     * Hands the base class's await a check on answers, so a step that never answers this job
     * leaves the test waiting here.
     */
    private void waitFor(String job) throws InterruptedException {
        await(() -> answers.contains(job));
    }

    @Test
    public void playTheGame() throws Exception {
        // Shortcut expiry is set relative to the test's start: now plus 3,600,000 ms, which is one
        // hour ahead.
        long now = System.currentTimeMillis();
        server.allowChannels("store-demo");
        server.putConfig("loginUrl", "https://login.example/demo");
        // Two shortcut entries, labelled Quest 1 and Quest 2, with sortOrder 1 and 2 and the same
        // action.
        for (int i = 1; i <= 2; i++) {
            server.addShortcut(new JSONObject().put("shortLabel", "Quest " + i).put("action", "demo.QUEST")
                    .put("sortOrder", i).put("effectiveBefore", now + 3_600_000));
        }
        // The channel written into the APK Signing Block under the v2 channel ID is the same
        // store-demo value the server allows.
        Apks.install(app, Apks.v2Signed(ChannelReaderV2.CHANNEL_BLOCK_ID, "store-demo"));
        // Keyed by the app's package, since AccountStore holds one account per package.
        AccountStore.getInstance().setAccountInfo(app.getPackageName(), new AccountInfo("player-1", "token-1"));
        // setup runs the activity through its lifecycle, which gives a live Activity to hand to
        // startAuthentication below.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // The reporting, channel, config and degrade managers are initialised before any of them
        // is asked for data below.
        DataReporter.reportInit(app);
        ChannelInfoManager.getInstance().init(app);
        UnionConfigManager.getInstance().init(app);
        ConnectDegradeManager.getInstance().init(app, "demo-key", new VivoConfigInfo());

        ChannelInfoManager.getInstance().getCpChannelInfo(channel -> answer("channel", channel));
        waitFor("channel");

        // loginUrl is read inside the completion callback, after requestConfig has finished; the
        // empty default shows when the value is absent.
        UnionConfigManager.getInstance().requestConfig(app.getPackageName(), () -> answer("config",
                "loginUrl=" + UnionConfigManager.getInstance().getConfig("loginUrl", "")));
        waitFor("config");

        // The app id is set before startAuthentication. Both callbacks answer the same job, so
        // waitFor ends on success or failure.
        AuthenticManager.getInstance().setAppId("demo-app");
        AuthenticManager.getInstance().startAuthentication(new AuthenticCallback() {
            public void verifyOk() {
                answer("authentication", "ok");
            }

            public void verifyFailed(int code) {
                answer("authentication", "failed with code " + code);
            }
        }, game, "login");
        waitFor("authentication");

        // The command carries store-demo under its channelInfo argument.
        SendChannelInfoCommand command = new SendChannelInfoCommand();
        command.setParams("store-demo");
        AuthenticManager.getInstance().sendCommand(app.getPackageName(), command);
        // Robolectric records the broadcasts sent from the application. The last one recorded is
        // taken as the command just sent, and it is read right after the call with no wait.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        answer("command", "broadcast to " + sent.getPackage() + " " + sent.getStringExtra(CommandClient.EXTRA_JSON_ARG));

        CookieShareManager.getInstance(app).updateShareCookie(new AccountInfo("player-1", null), "session=abc; theme=dark");
        // Sets the openid cookie on the share domain directly, as CookieAccountSync does, before
        // the sync reads it back.
        CookieManager.getInstance().setCookie(".account-share.example", "openid=player-1");
        CookieShareManager.getInstance(app).syncShareCookie(() -> answer("cookies",
                CookieManager.getInstance().getCookie(".account-share.example")));

        // The privacy pass has to come before the shortcut load below, because
        // loadDynamicShortcuts only keeps the count in pendingLoad while the pass is not given.
        PrivacyManager.getInstance().setPassState(false, 1);
        PrivacyManager.getInstance().onPass(app);
        // Waits until the server holds either a 108 or a 142 event, then prints how many of each
        // arrived.
        await(() -> !server.events("108").isEmpty() || !server.events("142").isEmpty());
        answer("privacy pass", "events 108=" + server.events("108").size() + " 142=" + server.events("142").size());

        // Asks for two shortcuts. The callback prints the status followed by each published
        // dynamic shortcut as id=label.
        PackageVersionUtils.getInstance().loadDynamicShortcuts(app, 2, status -> {
            StringBuilder ids = new StringBuilder("status " + status);
            for (ShortcutInfo info : app.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
                ids.append(", ").append(info.getId()).append('=').append(info.getShortLabel());
            }
            answer("shortcuts", ids);
        });
        waitFor("shortcuts");

        // After degrading, loginUrl is read again and printed along with the 9050 event.
        ConnectDegradeManager.getInstance().doDegrade();
        await(() -> !server.events("9050").isEmpty());
        answer("degrade", "event 9050 sent, loginUrl=" + UnionConfigManager.getInstance().getConfig("loginUrl", ""));

        DataReporter.reportPay(app, new VivoPayInfo("demo-app", "trans-42", "cp-42"));
        await(() -> !server.events("9043").isEmpty());
        // Only the custom2 field of the first 9043 event is printed.
        answer("pay report", "9043 success flag " + server.events("9043").get(0).get("custom2"));

        // Dumps every request the server got on the six endpoint paths, in the order received
        // returns them.
        for (String path : new String[] {"/ops/allowChannelInfo", "/ops/config", "/ops/authentic",
                "/ops/shortcuts", "/ops/payReport", "/ops/report"}) {
            for (Map<String, String> request : server.received(path)) {
                System.out.println("server received " + path + " " + request);
            }
        }
    }
}
