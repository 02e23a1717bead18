package com.vivo.unionsdk.manager;

import com.vivo.unionsdk.utils.SafetyTask;

/**
 * Runs on the UI thread when the server sent no shortcuts; the caller gets status -4.
 */
class EmptyLoadTask extends SafetyTask {

    final DynamicShortcutsListener listener;

    EmptyLoadTask(final DynamicShortcutsListener listener) {
        this.listener = listener;
    }

    @Override
    public void doTask() {
        // A load started without a callback ends here silently.
        if (listener.callback != null) {
            listener.callback.onDynamicShortcutsStatus(-4);
        }
    }
}
