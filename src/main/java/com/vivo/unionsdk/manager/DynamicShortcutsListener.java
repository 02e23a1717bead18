/*
 * Receives the result of a dynamic-shortcut data load and hands each outcome to the UI thread as a
 * task object that calls back into the owning PackageVersionUtils. On success it unlocks the
 * owner's dynamic post, drops invalid items, sorts, keeps at most count items, builds an icon per
 * item and posts LoadSucceededTask. A failure posts LoadFailedTask, and a null or empty result
 * posts EmptyLoadTask.
 */
package com.vivo.unionsdk.manager;

import android.content.Context;

import com.vivo.unionsdk.open.DynamicShortcutsCallback;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.loader.ShortcutBuilder;
import com.vivo.unionsdk.shortcut.DynamicShortcutFilter;
import com.vivo.unionsdk.shortcut.ShortcutItem;
import com.vivo.unionsdk.utils.ThreadUtils;

import java.util.Collections;
import java.util.List;

class DynamicShortcutsListener implements DataLoadListener {

    DynamicShortcutsListener(final PackageVersionUtils owner, final Context context, DynamicShortcutsCallback callback, int count) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
        this.count = count;
    }

    /**
     * Package-private so the posted tasks can read the owner, context, callback and count.
     */
    final PackageVersionUtils owner;

    final Context context;

    final DynamicShortcutsCallback callback;

    final int count;

    @Override
    public void onDataLoadFailed(DataLoadError err) {
        ThreadUtils.runOnUiThread(new LoadFailedTask(this, err));
    }

    @Override
    public void onDataLoadSucceeded(LoadResult result) {
        // Runs before the empty check, so an empty result unlocks too.
        owner.unlockDynamicPost(context);
        // Unchecked cast: the loader's data must be a List of ShortcutItem.
        List<ShortcutItem> sList = (List<ShortcutItem>) result.getData();

        if (sList == null || sList.isEmpty()) {
            ThreadUtils.runOnUiThread(new EmptyLoadTask(this));
            return;
        }

        DynamicShortcutFilter.removeInvalidShortcuts(context, sList);
        // Uses the natural ordering of ShortcutItem, so the list is cut by sorted position.
        Collections.sort(sList);

        // 添加动态快捷方式逻辑执行
        if (!sList.isEmpty()) {
            // 动态排序后，如果sList size 个数大于count，则取sList的前count个
            if (sList.size() >= count) {
                // Example: 7 items with count 4 keeps the first 4, while 3 items are all kept.
                // With count 0 the sublist is empty and no task is posted.
                sList = sList.subList(0, count);
            }

            for (ShortcutItem sItem : sList) {
                sItem.setIcon(new ShortcutBuilder().buildIcon(sItem.getShortLabel()));
            }
            if (!sList.isEmpty()) {
                ThreadUtils.runOnUiThread(new LoadSucceededTask(this, sList));
            }
        } else {
            // Reached when the filter removed every item.
            ThreadUtils.runOnUiThread(new NoShortcutsTask(this));
        }
    }
}
