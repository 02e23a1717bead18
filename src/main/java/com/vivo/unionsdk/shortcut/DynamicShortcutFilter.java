/*
 * Decides which shortcuts are still effective by checking three rules: the installed version code
 * of com.vivo.game against an exclusion list, the same code against a version range, and the
 * current time against an effective window. collectStaleShortcutIds applies the rules to shortcuts
 * already given to the system, reading them from each shortcut's intent extras, and returns the
 * ids to remove. removeInvalidShortcuts applies the rules to ShortcutItem objects and prunes that
 * list in place. Both use the three public checks; the two version checks pass when their rule
 * string is empty or cannot be parsed.
 */
package com.vivo.unionsdk.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.LOG;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DynamicShortcutFilter {
    /**
     * 过滤待清理的最近使用的快捷方式
     *
     * @param shortcuts 最近使用的快捷方式
     * @return 待清理的快捷方式
     */
    public static List<String> collectStaleShortcutIds(Context context, List<ShortcutInfo> shortcuts) {
        LOG.d("DynamicShortcutsUtils", "filterLastShortcuts before size " + shortcuts.size());
        List<String> needRemove = new ArrayList<>();

        int version = Helpers.getAppVersionCode(context, "com.vivo.game");
        for (ShortcutInfo shortcut : shortcuts) {
            boolean isEffective = true;
            // ShortcutInfo methods need API 25. Below that level, and for ids without the
            // vivo_union_shortcut_ prefix or with no intent, a shortcut is always kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (shortcut.getId().startsWith("vivo_union_shortcut_") &&
                        shortcut.getIntent() != null) {
                    // Missing time extras default to 0, and isTimeValid(0, 0) is false, so a
                    // prefixed shortcut without an effectiveBefore extra is reported as stale.
                    isEffective = isVersionAllowed(version, shortcut.getIntent().getStringExtra("gameCenterVersionExclude")) &&
                            isVersionInRange(version, shortcut.getIntent().getStringExtra("gameCenterVersionRange")) &&
                            isTimeValid(shortcut.getIntent().getLongExtra("effectiveAfter", 0),
                                    shortcut.getIntent().getLongExtra("effectiveBefore", 0));
                }
            }
            if (!isEffective) {
                needRemove.add(shortcut.getId());
            }
        }
        LOG.d("DynamicShortcutsUtils", "filterLastShortcuts need remove " + needRemove.size());
        return needRemove;
    }

    /**
     * 过滤不符合设置的动态快捷方式
     *
     * @param shortcuts 待设置的快捷方式
     */
    public static void removeInvalidShortcuts(Context context, List<ShortcutItem> shortcuts) {
        LOG.d("DynamicShortcutsUtils", "filterShortcuts before size " + shortcuts.size());
        int version = Helpers.getAppVersionCode(context, "com.vivo.game");
        // Removing through the iterator lets the caller's list shrink during the loop without
        // ConcurrentModificationException; the list passed in must support remove.
        Iterator<ShortcutItem> it = shortcuts.iterator();
        while (it.hasNext()) {
            ShortcutItem item = it.next();
            boolean isValid = isVersionAllowed(version, item.getExcludeVersions()) &&
                    isVersionInRange(version, item.getVersionRange()) && isTimeValid(item.getEffectiveAfter(), item.getEffectiveBefore());
            if (!isValid) {
                it.remove();
            }
        }
        LOG.d("DynamicShortcutsUtils", "filterShortcuts after size " + shortcuts.size());
    }

    /**
     * 版本是否未被排除
     */
    public static boolean isVersionAllowed(int version, String excludeVersion) {
        if (TextUtils.isEmpty(excludeVersion)) {
            return true;
        }
        try {
            // Entries are split on commas plus any following whitespace, then compared as strings.
            // For version 200 and "100, 200", the set is {"100","200"}, which contains "200", so
            // the result is false. Whitespace before the first entry is not stripped.
            String[] versions = excludeVersion.split(",\\s*");
            Set<String> set = new HashSet<>(Arrays.asList(versions));
            return !set.contains(String.valueOf(version));
        } catch (Exception e) {
            LOG.e("DynamicShortcutsUtils", "checkVersionExclude exception", e);
        }
        return true;
    }

    /**
     * 版本是否在范围内，格式 min,max、min 或 ,max
     */
    public static boolean isVersionInRange(int version, String range) {
        if (TextUtils.isEmpty(range)) {
            return true;
        }
        try {
            // The split drops trailing empty parts. "200" and "200," both give one part, meaning
            // version >= 200. ",300" gives ["", "300"], meaning version <= 300. "100,300" bounds
            // both ends inclusively. Parts after the second are ignored, and an unparsable number
            // makes the check pass.
            String[] versions = range.split(",\\s*");
            if (versions.length == 1) {
                return version >= Integer.parseInt(versions[0]);
            } else if (versions.length == 2 && TextUtils.isEmpty(versions[0])) {
                return version <= Integer.parseInt(versions[1]);
            } else {
                int min = Integer.parseInt(versions[0]);
                int max = Integer.parseInt(versions[1]);
                return version >= min && version <= max;
            }
        } catch (NumberFormatException e) {
            LOG.e("DynamicShortcutsUtils", "checkVersionRange exception", e);
        }
        return true;
    }

    /**
     * 当前时间是否在生效时间和失效时间之间
     */
    public static boolean isTimeValid(long after, long before) {
        long now = System.currentTimeMillis();
        // Both bounds are inclusive and in epoch milliseconds; a before value of 0 can never pass.
        return now >= after && now <= before;
    }
}
