/*
 * Keeps a process-wide cache of version codes and runs the dynamic-shortcut flow.
 * loadDynamicShortcuts waits for the privacy pass, allows one request at a time and parses the
 * server's list into ShortcutItems for DynamicShortcutsListener. appendDynamicShortcuts then
 * removes stale shortcuts and publishes the new ones. The request lock is cleared through
 * unlockDynamicPost, handleDynamicLoadFailed or releaseLoaders, and disableShortcuts stops every
 * later load.
 */
package com.vivo.unionsdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.text.TextUtils;

import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.network.DataParser;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.shortcut.DynamicShortcutFilter;
import com.vivo.unionsdk.shortcut.ShortcutItem;
import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches package version codes and publishes the dynamic shortcuts the server hands out.
 */
public class PackageVersionUtils {
    public static final String SHORTCUT_ID_PREFIX = "vivo_union_shortcut_";

    /**
     * Static, so cached codes are shared by every caller and survive releaseLoaders; only
     * releaseCache empties the cache.
     */
    private static final Map<String, Integer> VERSION_CACHE = new ConcurrentHashMap<>();

    /** The count of a shortcut load asked for before the privacy pass. */
    public Integer pendingLoad;

    /**
     * Set by disableShortcuts and never cleared in this class.
     */
    private boolean shortcutsDisabled;

    /**
     * True while a shortcut request is out; a second load during that time returns without sending
     * a request or calling its callback.
     */
    private boolean dynamicPostLocked;

    private PackageVersionUtils() {
    }

    public static PackageVersionUtils getInstance() {
        return Holder.INSTANCE;
    }

    public static int getVersionCode(Context context, String pkg) {
        // The first lookup for a package is cached, so a later update of that package is not seen
        // until releaseCache.
        Integer code = VERSION_CACHE.get(pkg);
        if (code == null) {
            code = Helpers.getAppVersionCode(context, pkg);
            VERSION_CACHE.put(pkg, code);
        }
        return code;
    }

    public void releaseCache() {
        VERSION_CACHE.clear();
    }

    public synchronized void loadDynamicShortcuts(Context context, Integer count, DynamicShortcutsCallback callback) {
        // Before the privacy pass, only the requested count is kept and the callback is not
        // called.
        if (!PrivacyManager.getInstance().isPassed()) {
            pendingLoad = count;
            return;
        }
        pendingLoad = null;
        // A disabled or already running load returns silently, so the callback hears nothing.
        if (shortcutsDisabled || dynamicPostLocked) {
            return;
        }
        // The lock is taken inside this synchronized method before the request goes out, so two
        // concurrent callers cannot both send one.
        dynamicPostLocked = true;
        HashMap<String, String> values = new HashMap<>();
        values.put("packageName", context.getPackageName());
        NetRequest.request(UnionConfig.SHORTCUT_URL, values,
                new DynamicShortcutsListener(this, context, callback, count), new DataParser() {
                    @Override
                    protected LoadResult parseData(JSONObject json) {
                        LoadResult result = new LoadResult();
                        result.setStatusCode(JsonParser.getInt(json, "code"));
                        List<ShortcutItem> items = new ArrayList<>();
                        JSONArray data = json.optJSONArray("data");
                        // A missing data array gives an empty list rather than no data.
                        for (int i = 0; data != null && i < data.length(); i++) {
                            items.add(toItem(data.optJSONObject(i)));
                        }
                        result.setData(items);
                        return result;
                    }
                });
    }

    private static ShortcutItem toItem(JSONObject json) {
        ShortcutItem item = new ShortcutItem();
        item.setAction(JsonParser.getString(json, "action"));
        item.setExcludeVersions(JsonParser.getString(json, "excludeVersions"));
        item.setVersionRange(JsonParser.getString(json, "versionRange"));
        // Missing times parse as 0 through optLong.
        item.setEffectiveAfter(json.optLong("effectiveAfter"));
        item.setEffectiveBefore(json.optLong("effectiveBefore"));
        item.setCreatedTime(json.optLong("createdTime"));
        item.setShortLabel(JsonParser.getString(json, "shortLabel"));
        item.setLongLabel(JsonParser.getString(json, "longLabel"));
        item.setSortOrder(JsonParser.getInt(json, "sortOrder"));
        return item;
    }

    public synchronized void unlockDynamicPost(Context context) {
        dynamicPostLocked = false;
    }

    public void handleDynamicLoadFailed(Context context) {
        unlockDynamicPost(context);
    }

    public void appendDynamicShortcuts(Context context, List<ShortcutItem> items, DynamicShortcutsCallback callback) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Shortcuts that DynamicShortcutFilter judges stale are removed before the new ones are
        // added.
        List<String> stale = DynamicShortcutFilter.collectStaleShortcutIds(context, manager.getDynamicShortcuts());
        if (!stale.isEmpty()) {
            manager.removeDynamicShortcuts(stale);
        }
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            ShortcutItem item = items.get(i);
            Intent intent = new Intent(item.getAction())
                    .setPackage(context.getPackageName())
                    .putExtra("gameCenterVersionExclude", item.getExcludeVersions())
                    .putExtra("gameCenterVersionRange", item.getVersionRange())
                    .putExtra("effectiveAfter", item.getEffectiveAfter())
                    .putExtra("effectiveBefore", item.getEffectiveBefore());
            // IDs are the prefix plus the item's position in the list, so two items get IDs ending
            // in 0 and 1, and a later load reuses the IDs of the same positions.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, SHORTCUT_ID_PREFIX + i)
                    .setShortLabel(item.getShortLabel())
                    .setIcon(Icon.createWithBitmap(item.getIcon()))
                    .setIntent(intent);
            // An empty or missing long label leaves the builder's long label unset.
            if (!TextUtils.isEmpty(item.getLongLabel())) {
                builder.setLongLabel(item.getLongLabel());
            }
            shortcuts.add(builder.build());
        }
        manager.addDynamicShortcuts(shortcuts);
        // Status 0 is reported after the shortcuts are added; a null callback is skipped.
        if (callback != null) {
            callback.onDynamicShortcutsStatus(0);
        }
    }

    /** From now on the SDK publishes no shortcuts itself; a pending load is dropped. */
    public synchronized void disableShortcuts() {
        // Also drops any count kept from before the privacy pass.
        shortcutsDisabled = true;
        pendingLoad = null;
    }

    public synchronized void releaseLoaders() {
        pendingLoad = null;
        // Resets both the kept count and the request lock, so the next load after the pass sends a
        // new request unless shortcuts are disabled.
        dynamicPostLocked = false;
    }

    /**
     * The instance is created once, by class initialisation, when getInstance first touches
     * Holder.
     */
    private static class Holder {
        private static final PackageVersionUtils INSTANCE = new PackageVersionUtils();
    }
}
