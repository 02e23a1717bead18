/*
 * Tests authentication and command delivery against a local server and, in the second test, a
 * bound plugin service. startGame sets up the channel, a stored account open-1/token-1 and app id
 * app-1 before launching an Activity, and the authentication request is expected to carry that
 * account's openId. The first test checks that an unpaid user gets the UNPAID code, that a call
 * repeated while one is running yields a single answer and request, and that a paid user passes.
 * The second test checks that commands go out as a broadcast until the plugin service is bound,
 * and through the plugin afterwards.
 */
package com.vivo.unionsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.vivo.unionsdk.SdkTestBase;
import com.vivo.unionsdk.channel.ChannelInfoManager;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.cmd.SendChannelInfoCommand;
import com.vivo.unionsdk.connection.PluginConnection;
import com.vivo.unionsdk.open.AuthenticCallback;
import com.vivo.unionsdk.stubs.PluginServiceStub;
import com.vivo.unionsdk.stubs.VendorServerStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import account.AccountInfo;
import account.AccountStore;

public class AuthenticJobTest extends SdkTestBase {

    private final List<Integer> answers = new CopyOnWriteArrayList<>();

    /**
     * Records each answer in order, 0 for verifyOk and the failure code otherwise, so entries can
     * be compared with UNPAID or 0.
     */
    private final AuthenticCallback callback = new AuthenticCallback() {
        @Override
        public void verifyOk() {
            answers.add(0);
        }

        @Override
        public void verifyFailed(int code) {
            answers.add(code);
        }
    };

    private Activity startGame() {
        ChannelInfoManager.getInstance().init(app);
        AccountStore.getInstance().setAccountInfo(app.getPackageName(), new AccountInfo("open-1", "token-1"));
        AuthenticManager.getInstance().setAppId("app-1");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Registers the vendor package and a service matching ACTION_PLUGIN_SERVICE with Robolectric's
     * package manager, then makes binding to PluginConnection.serviceIntent() return a
     * PluginServiceStub that reports ability only for the given packages.
     */
    private PluginServiceStub installPluginApp(String... ablePackages) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo vendor = new PackageInfo();
        vendor.packageName = CommandClient.VENDOR_PACKAGE;
        packages.installPackage(vendor);
        ComponentName service = new ComponentName(CommandClient.VENDOR_PACKAGE, "PluginService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(PluginConnection.ACTION_PLUGIN_SERVICE));
        PluginServiceStub stub = new PluginServiceStub(ablePackages);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(PluginConnection.serviceIntent(), service, stub);
        return stub;
    }

    @Test
    public void unpaidUserFailsRepeatIsDroppedAndPaidUserPasses() throws Exception {
        Activity game = startGame();
        AuthenticManager.getInstance().startAuthentication(callback, game, "login");
        // The second call comes while the first is in flight; one answer and one /ops/authentic
        // request below show it was dropped, and events 300 and 301 each appear once, with 301
        // carrying the failure code in custom1.
        AuthenticManager.getInstance().startAuthentication(callback, game, "login");
        await(() -> answers.size() == 1 && server.events("301").size() == 1);
        assertEquals(Integer.valueOf(VendorServerStub.UNPAID), answers.get(0));
        assertEquals(String.valueOf(VendorServerStub.UNPAID), server.events("301").get(0).get("custom1"));
        assertEquals(1, server.received("/ops/authentic").size());
        assertEquals("open-1", server.received("/ops/authentic").get(0).get("openId"));
        assertEquals(1, server.events("300").size());

        server.markPaid("app-1", "open-1");
        AuthenticManager.getInstance().startAuthentication(callback, game, "login");
        // The one-second idle separates the two calls made after markPaid; the test requires only
        // that the next answer is 0, the verifyOk code.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AuthenticManager.getInstance().startAuthentication(callback, game, "login");
        await(() -> answers.size() == 2);
        assertEquals(Integer.valueOf(0), answers.get(1));
    }

    @Test
    public void commandsGoThroughBoundPluginOrAsBroadcast() throws Exception {
        Activity game = startGame();
        AuthenticManager manager = AuthenticManager.getInstance();
        SendChannelInfoCommand command = new SendChannelInfoCommand();
        command.setParams("store-1");

        // With no plugin service installed, the command is sent as a broadcast carrying the
        // command key and the game's package, and checkApkAbility gives false.
        manager.sendCommand(game.getPackageName(), command);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(SendChannelInfoCommand.KEY, broadcast.getStringExtra(CommandClient.EXTRA_COMMAND_KEY));
        assertEquals(game.getPackageName(), broadcast.getStringExtra(CommandClient.EXTRA_PACKAGE));
        assertFalse(manager.checkApkAbility(game.getPackageName()));

        PluginServiceStub plugin = installPluginApp(game.getPackageName());
        manager.startAuthentication(callback, game, "login");
        // Idling the main looper lets the service connection started by startAuthentication
        // complete, so the following sendCommand is expected to reach the plugin instead of
        // broadcasting.
        shadowOf(Looper.getMainLooper()).idle();
        manager.sendCommand(game.getPackageName(), command);
        // Each recorded plugin request holds the command key first and the JSON argument second;
        // the argument must include the store-1 param.
        assertEquals(SendChannelInfoCommand.KEY, plugin.requests.get(0)[0]);
        assertTrue(plugin.requests.get(0)[1].contains("store-1"));
        assertTrue(manager.checkApkAbility(game.getPackageName()));
        assertFalse(manager.checkApkAbility("com.other.game"));
        await(() -> answers.size() == 1);
        // Still one broadcast: the command sent after binding went to the plugin alone.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }
}
