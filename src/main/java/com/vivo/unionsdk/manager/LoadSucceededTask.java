/*
 * Passes the trimmed, icon-filled shortcut list to the owner's appendDynamicShortcuts on the UI
 * thread, together with the listener's context and callback.
 */
package com.vivo.unionsdk.manager;

import com.vivo.unionsdk.shortcut.ShortcutItem;
import com.vivo.unionsdk.utils.SafetyTask;

import java.util.List;

class LoadSucceededTask extends SafetyTask {

    final List<ShortcutItem> shortcuts;

    final DynamicShortcutsListener listener;

    LoadSucceededTask(final DynamicShortcutsListener listener, List<ShortcutItem> list) {
        this.listener = listener;
        this.shortcuts = list;
    }

    @Override
    public void doTask() {
        listener.owner.appendDynamicShortcuts(listener.context, shortcuts, listener.callback);
    }
}
