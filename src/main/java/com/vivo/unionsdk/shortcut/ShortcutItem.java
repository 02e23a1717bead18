/*
 * Holds one dynamic shortcut's display data and the rules that decide whether it is shown, and
 * orders items by sortOrder. DynamicShortcutFilter reads excludeVersions, versionRange,
 * effectiveAfter and effectiveBefore to drop items; the other fields are plain get/set values. It
 * extends LoadResult, so each item also carries that type's state.
 */
package com.vivo.unionsdk.shortcut;

import android.graphics.Bitmap;

import com.vivo.unionsdk.network.LoadResult;

public class ShortcutItem extends LoadResult implements Comparable<ShortcutItem> {
    private String action;
    /** 排除版本 */
    private String excludeVersions;
    /** 有效版本范围，格式 1,123 或 200, 如果值包含","，表示有上线，如果是","开头，表示有下线 */
    private String versionRange;
    /** 生效时间，为空表示只看失效时间 */
    private long effectiveAfter;
    /** 失效时间 */
    private long effectiveBefore;
    /** 创建时间 */
    private long createdTime;
    /** 快捷方式显示名称 */
    private String shortLabel;
    /** 快捷方式长列表展示的名称 */
    private String longLabel;
    /** 图标 */
    private Bitmap icon;
    /** 展示顺序，值越小展示越靠前。 */
    private int sortOrder;

    /**
     * Sorts ascending by sortOrder: an item with order 1 compared with one of order 3 returns -2,
     * so it sorts first, as the field comment asks.
     */
    @Override
    public int compareTo(ShortcutItem shortcutItem) {
        return getSortOrder() - shortcutItem.getSortOrder();
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public long getEffectiveAfter() {
        return effectiveAfter;
    }

    public long getEffectiveBefore() {
        return effectiveBefore;
    }

    /**
     * Compared in epoch milliseconds with System.currentTimeMillis by isTimeValid; 0 places no
     * lower limit on the window.
     */
    public void setEffectiveAfter(long effectiveAfter) {
        this.effectiveAfter = effectiveAfter;
    }

    /**
     * Leaving this at 0 makes isTimeValid fail, so the item is dropped.
     */
    public void setEffectiveBefore(long effectiveBefore) {
        this.effectiveBefore = effectiveBefore;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
    }

    public void setLongLabel(String longLabel) {
        this.longLabel = longLabel;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    /**
     * Null or empty lets any version pass isVersionInRange.
     */
    public void setVersionRange(String versionRange) {
        this.versionRange = versionRange;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * A comma-separated list of version codes matched by isVersionAllowed; null or empty excludes
     * no version.
     */
    public void setExcludeVersions(String excludeVersions) {
        this.excludeVersions = excludeVersions;
    }

    public String getAction() {
        return action;
    }

    public String getExcludeVersions() {
        return excludeVersions;
    }

    public String getVersionRange() {
        return versionRange;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getShortLabel() {
        return shortLabel;
    }

    public String getLongLabel() {
        return longLabel;
    }

    public int getSortOrder() {
        return sortOrder;
    }

}
