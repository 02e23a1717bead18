/*
 * Tests loading dynamic shortcuts from the server's /ops/shortcuts list. offer adds an item
 * effective since an hour ago and ending before ms from now, so a negative before makes it
 * expired; load runs a load with argument 2 and waits for the given total of status callbacks. The
 * first test checks filtering by game-center version and time, ordering by sortOrder, id
 * numbering, removal of earlier SDK shortcuts and that an overlapping call is dropped; the second
 * maps empty, all-invalid and failing responses to statuses; the third calls the filter rules
 * directly.
 */
package com.vivo.unionsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.vivo.unionsdk.SdkTestBase;
import com.vivo.unionsdk.shortcut.DynamicShortcutFilter;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShortcutsJobTest extends SdkTestBase {
    private static final long HOUR = 3_600_000;

    private final List<Integer> statuses = new CopyOnWriteArrayList<>();

    private void offer(String label, int sortOrder, String exclude, String range, long before) throws Exception {
        server.addShortcut(new JSONObject().put("shortLabel", label).put("longLabel", label + " long")
                .put("action", "game.action." + label).put("sortOrder", sortOrder)
                .put("excludeVersions", exclude).put("versionRange", range)
                .put("effectiveAfter", System.currentTimeMillis() - HOUR)
                .put("effectiveBefore", System.currentTimeMillis() + before));
    }

    private void load(int expectedStatuses) throws InterruptedException {
        PackageVersionUtils.getInstance().loadDynamicShortcuts(app, 2, statuses::add);
        await(() -> statuses.size() == expectedStatuses);
    }

    @Test
    public void validShortcutsArePublishedInOrderAndStaleOnesRemoved() throws Exception {
        // The game center installed at versionCode 500 is the version every rule below is checked
        // against.
        PackageInfo gameCenter = new PackageInfo();
        gameCenter.packageName = "com.vivo.game";
        gameCenter.versionCode = 500;
        shadowOf(app.getPackageManager()).installPackage(gameCenter);
        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        List<ShortcutInfo> old = new ArrayList<>();
        // vivo_union_shortcut_7 plays a shortcut left by an earlier load and must be removed;
        // game_own belongs to the game and must stay.
        for (String id : new String[] {"vivo_union_shortcut_7", "game_own"}) {
            old.add(new ShortcutInfo.Builder(app, id).setShortLabel(id).setIntent(new Intent("old")).build());
        }
        shortcuts.addDynamicShortcuts(old);
        offer("second", 2, null, null, HOUR);
        offer("first", 1, null, "100,600", HOUR);
        offer("third", 3, null, null, HOUR);
        // At version 500: second and third pass; first passes with range 100 to 600; excluded
        // lists 500; tooOld needs 600; expired ended a millisecond ago.
        offer("excluded", 0, "400, 500", null, HOUR);
        offer("tooOld", 0, null, "600", HOUR);
        offer("expired", 0, null, null, -1);

        PackageVersionUtils.getInstance().loadDynamicShortcuts(app, 2, statuses::add);
        // This call overlaps the first and gets no status of its own, giving one status and one
        // server request.
        PackageVersionUtils.getInstance().loadDynamicShortcuts(app, 2, statuses::add);
        await(() -> statuses.size() == 1);
        assertEquals(Integer.valueOf(0), statuses.get(0));
        assertEquals(1, server.received("/ops/shortcuts").size());

        List<String> published = new ArrayList<>();
        for (ShortcutInfo info : shortcuts.getDynamicShortcuts()) {
            published.add(info.getId() + ":" + info.getShortLabel());
        }
        // Valid items are sorted by sortOrder and numbered from 0; only two of the three valid
        // items are published, matching the argument 2 passed to loadDynamicShortcuts.
        assertEquals(List.of("game_own:game_own", "vivo_union_shortcut_0:first", "vivo_union_shortcut_1:second"), published);
        ShortcutInfo first = shortcuts.getDynamicShortcuts().get(1);
        assertEquals("first long", first.getLongLabel());
        assertEquals("game.action.first", first.getIntent().getAction());
        // The item's version range is passed on in the intent extra gameCenterVersionRange.
        assertEquals("100,600", first.getIntent().getStringExtra("gameCenterVersionRange"));
        assertNotNull(first.getIcon());

        // Once the first load has finished, a new load goes to the server again.
        load(2);
        assertEquals(2, server.received("/ops/shortcuts").size());
    }

    @Test
    public void noItemsNoneValidAndServerDownHaveTheirStatuses() throws Exception {
        load(1);
        offer("expired", 0, null, null, -1);
        load(2);
        server.fail("/ops/shortcuts");
        load(3);
        // No items gives -4, only invalid items -5, and an HTTP 500 from the server -6.
        assertEquals(List.of(-4, -5, -6), statuses);
    }

    @Test
    public void versionAndTimeRules() {
        // A null exclude list allows any version; "400, 500" excludes version 500.
        assertTrue(DynamicShortcutFilter.isVersionAllowed(500, null));
        assertFalse(DynamicShortcutFilter.isVersionAllowed(500, "400, 500"));
        assertTrue(DynamicShortcutFilter.isVersionAllowed(500, "400 ,500 "));
        // For one value, 500 passes "500" and fails "501"; ",max" bounds from above; "min, max"
        // includes both ends; text that is no range, such as abc, allows the version.
        assertTrue(DynamicShortcutFilter.isVersionInRange(500, "500"));
        assertFalse(DynamicShortcutFilter.isVersionInRange(500, "501"));
        assertTrue(DynamicShortcutFilter.isVersionInRange(500, ",500"));
        assertFalse(DynamicShortcutFilter.isVersionInRange(500, ",499"));
        assertTrue(DynamicShortcutFilter.isVersionInRange(500, "100, 500"));
        assertFalse(DynamicShortcutFilter.isVersionInRange(500, "100,499"));
        assertTrue(DynamicShortcutFilter.isVersionInRange(500, "abc"));
        long now = System.currentTimeMillis();
        // Valid when now lies between start and end; a window in the future, or 0 to 0, is
        // invalid.
        assertTrue(DynamicShortcutFilter.isTimeValid(now - HOUR, now + HOUR));
        assertFalse(DynamicShortcutFilter.isTimeValid(now + HOUR, now + 2 * HOUR));
        assertFalse(DynamicShortcutFilter.isTimeValid(0, 0));
    }
}
