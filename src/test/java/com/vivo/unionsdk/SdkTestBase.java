package com.vivo.unionsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.vivo.unionsdk.channel.ChannelInfoManager;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.config.UnionConfigManager;
import com.vivo.unionsdk.dynamic.client.internal.DynamicClientHelper;
import com.vivo.unionsdk.manager.AuthenticManager;
import com.vivo.unionsdk.manager.ConnectDegradeManager;
import com.vivo.unionsdk.manager.PackageVersionUtils;
import com.vivo.unionsdk.manager.PrivacyManager;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.stubs.VendorServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import account.AccountStore;

/**
 * Gives each test the SDK as a newly started app sees it, and the vendor's server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected VendorServerStub server;

    @Before
    public void startSdkWorld() throws Exception {
        app = RuntimeEnvironment.getApplication();
        relaunch();
        server = new VendorServerStub();
        // Every NetRequest now goes to the stub, whatever URL the SDK passes.
        System.setProperty(NetRequest.SERVER_PROPERTY, server.url());
    }

    /** The SDK's in-memory state as a newly started process has it; stored state stays. */
    protected static void relaunch() throws Exception {
        // A manager left out of this list keeps its state across tests and across a simulated
        // restart.
        for (Object singleton : new Object[] {ChannelInfoManager.getInstance(), UnionConfigManager.getInstance(),
                AuthenticManager.getInstance(), PrivacyManager.getInstance(), ConnectDegradeManager.getInstance(),
                PackageVersionUtils.getInstance(), CommandClient.getInstance(), DynamicClientHelper.getInstance(),
                AccountStore.getInstance()}) {
            renew(singleton);
        }
        PackageVersionUtils.getInstance().releaseCache();
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so NetRequest goes back to the URLs it is given.
        System.clearProperty(NetRequest.SERVER_PROPERTY);
    }

    /** Sets each field of a singleton as its constructor leaves it, as in a newly started process. */
    private static void renew(Object singleton) throws Exception {
        // Needs a no-argument constructor; any work it does runs again here.
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        // Static fields are left alone; only instance fields are copied from the fresh object.
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(singleton, field.get(fresh));
            }
        }
    }

    /** Runs the main looper until the condition holds, while the worker threads talk to the server. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs posted main-thread work, such as callbacks, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition met at the deadline still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Gives the worker threads time without spinning.
            Thread.sleep(10);
        }
    }
}
