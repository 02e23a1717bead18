/*
 * Tests the degrade and privacy-pass paths; startSdk inits the config manager before the degrade
 * manager with app key app-key, and each test calls it first. doDegrade is expected to fetch
 * config with degrade=true and report event 9050. After setPassState(false, 1), onPass either runs
 * a shortcut load that was held back and fetches a model list, or, when APKModelList is saved as
 * true, reports event 142 with the model code and drops the held load. The last test traces
 * shouldDegrade across model-list values, doDegrade and the manufacturer.
 */
package com.vivo.unionsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.SdkTestBase;
import com.vivo.unionsdk.config.UnionConfigManager;
import com.vivo.unionsdk.open.VivoConfigInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

public class PassAndDegradeTest extends SdkTestBase {

    private void startSdk() {
        UnionConfigManager.getInstance().init(app);
        ConnectDegradeManager.getInstance().init(app, "app-key", new VivoConfigInfo());
    }

    @Test
    public void degradeFetchesDegradedConfigAndReports9050() throws Exception {
        server.putConfig("loginUrl", "https://degraded.example/login");
        startSdk();
        ConnectDegradeManager.getInstance().doDegrade();

        await(() -> server.events("9050").size() == 1
                && !UnionConfigManager.getInstance().getConfig("loginUrl", "").isEmpty());
        assertEquals("https://degraded.example/login", UnionConfigManager.getInstance().getConfig("loginUrl", ""));
        Map<String, String> asked = server.received("/ops/config").get(0);
        assertEquals("true", asked.get("degrade"));
        assertEquals("app-key", asked.get("appKey"));
        assertEquals(app.getPackageName(), server.events("9050").get(0).get("packageName"));
    }

    @Test
    public void passOnDegradedDeviceRunsWaitingShortcutLoadAndUpdatesModelList() throws Exception {
        server.putConfig("APKModelList", "all");
        ShadowProcess.setUid(10123);
        startSdk();
        PrivacyManager privacy = PrivacyManager.getInstance();
        privacy.setPassState(false, 1);
        // While the pass state is false the load does not run but is kept in pendingLoad with its
        // argument 3.
        PackageVersionUtils.getInstance().loadDynamicShortcuts(app, 3, null);
        assertEquals(Integer.valueOf(3), PackageVersionUtils.getInstance().pendingLoad);

        privacy.onPass(app);
        // After the pass: event 108, one shortcut request, and a second config request, of type
        // model, which stores APKModelList.
        await(() -> server.events("108").size() == 1 && server.received("/ops/shortcuts").size() == 1
                && server.received("/ops/config").size() == 2);
        assertNull(PackageVersionUtils.getInstance().pendingLoad);
        await(() -> ModelListStore.getInstance(app).hasModelList("APKModelList"));
        assertTrue(server.received("/ops/config").stream().anyMatch(r -> "model".equals(r.get("configType"))));
    }

    @Test
    public void passOnListedDeviceReports142AndDropsWaitingLoad() throws Exception {
        startSdk();
        // APKModelList saved as true before the pass makes onPass report 142 with value 7 from
        // setModelCode and clear the held load without a shortcut request; the sleep lets a late
        // request appear.
        ModelListStore.getInstance(app).saveModelList("APKModelList", true);
        PrivacyManager privacy = PrivacyManager.getInstance();
        privacy.setPassState(false, 1);
        privacy.setModelCode(7);
        PackageVersionUtils.getInstance().loadDynamicShortcuts(app, 3, null);

        privacy.onPass(app);
        await(() -> server.events("142").size() == 1 && !server.received("/ops/config").isEmpty());
        assertEquals("7", server.events("142").get(0).get("value"));
        assertNull(PackageVersionUtils.getInstance().pendingLoad);
        Thread.sleep(200);
        assertTrue(server.received("/ops/shortcuts").isEmpty());
    }

    @Test
    public void degradeDecisionFollowsMakerModelListsAndReportType() throws Exception {
        startSdk();
        ConnectDegradeManager degrade = ConnectDegradeManager.getInstance();
        ModelListStore store = ModelListStore.getInstance(app);
        // Before the manufacturer is set, type 1 degrades until APKModelList is true, and type 2
        // does not degrade until doDegrade has run.
        assertTrue(degrade.shouldDegrade(app, 1));
        store.saveModelList("APKModelList", true);
        assertFalse(degrade.shouldDegrade(app, 1));
        store.saveModelList("APKModelList", false);
        assertFalse(degrade.shouldDegrade(app, 2));
        degrade.doDegrade();
        assertTrue(degrade.shouldDegrade(app, 2));

        // With manufacturer vivo, type 1 degrades once H5ModelList is true, and type 2 does not
        // degrade even after doDegrade.
        ShadowBuild.setManufacturer("vivo");
        assertFalse(degrade.shouldDegrade(app, 1));
        store.saveModelList("H5ModelList", true);
        assertTrue(degrade.shouldDegrade(app, 1));
        assertFalse(degrade.shouldDegrade(app, 2));
    }
}
