/*
 * Tests that config values fetched from the server's /ops/config are stored, survive a relaunch
 * and keep being served while the refresh interval lasts, that a non-numeric interval forces a
 * fetch on each request, and that a package in the blacklist value is answered without a fetch.
 * The request helper counts callbacks in ready and waits until a new callback has arrived and the
 * server holds exactly the expected number of /ops/config requests.
 */
package com.vivo.unionsdk.config;

import static org.junit.Assert.assertEquals;

import com.vivo.unionsdk.SdkTestBase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class UnionConfigJobTest extends SdkTestBase {

    private final AtomicInteger ready = new AtomicInteger();

    /**
     * requestsAfter is the total count of /ops/config requests expected after this call, not an
     * increment; passing the same total as before checks that the call was answered without a
     * request.
     */
    private void request(int requestsAfter) throws InterruptedException {
        int before = ready.get();
        UnionConfigManager.getInstance().requestConfig(app.getPackageName(), ready::incrementAndGet);
        await(() -> ready.get() > before && server.received("/ops/config").size() == requestsAfter);
    }

    @Test
    public void valuesAreFetchedKeptAndServedUntilTheIntervalEnds() throws Exception {
        server.putConfig("color", "blue");
        UnionConfigManager.getInstance().init(app);
        request(1);
        assertEquals("blue", UnionConfigManager.getInstance().getConfig("color", "none"));
        assertEquals("sdk", server.received("/ops/config").get(0).get("configType"));

        relaunch();
        server.putConfig("color", "green");
        UnionConfigManager.getInstance().init(app);
        // After relaunch the server's new value green is not seen: the kept blue is served, and
        // request(1) leaves the count at one, so nothing was refetched within the interval.
        assertEquals("blue", UnionConfigManager.getInstance().getConfig("color", "none"));
        request(1);
        assertEquals("blue", UnionConfigManager.getInstance().getConfig("color", "none"));
    }

    @Test
    public void badIntervalForcesRefreshAndBlacklistAnswersFromCache() throws Exception {
        // An interval that is not a number makes each request go to the server, which is why the
        // second request raises the count to 2.
        server.putConfig("interval", "soon");
        UnionConfigManager manager = UnionConfigManager.getInstance();
        manager.init(app);
        request(1);
        request(2);

        server.putConfig("blacklist", "com.other.game," + app.getPackageName());
        request(3);
        // Once the blacklist naming this package is stored, the next request must be answered with
        // the count still at 3; the sleep gives a late request time to appear before the final
        // check.
        await(() -> !manager.getConfig("blacklist", "").isEmpty());
        request(3);
        Thread.sleep(200);
        assertEquals(3, server.received("/ops/config").size());
    }
}
