package com.vivo.unionsdk.manager;

import com.vivo.unionsdk.utils.SafetyTask;

/**
 * Runs on the UI thread when no shortcut is left after filtering; the caller gets status -5.
 */
class NoShortcutsTask extends SafetyTask {

    final DynamicShortcutsListener listener;

    NoShortcutsTask(final DynamicShortcutsListener listener) {
        this.listener = listener;
    }

    @Override
    public void doTask() {
        // A load started without a callback ends here silently.
        if (listener.callback != null) {
            listener.callback.onDynamicShortcutsStatus(-5);
        }
    }
}
