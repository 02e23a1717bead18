/*
 * Runs on the UI thread after a failed load: it logs the error, lets the owner handle the failure
 * with the listener's context, and reports status -6 to the callback when one was given.
 */
package com.vivo.unionsdk.manager;

import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;

class LoadFailedTask extends SafetyTask {

    LoadFailedTask(final DynamicShortcutsListener listener, DataLoadError error) {
        this.listener = listener;
        this.error = error;
    }


    final DynamicShortcutsListener listener;

    final DataLoadError error;

    @Override
    public void doTask() {
        LOG.e("UnionManager", "getDynamicShortcutsData requestDatas error :" + error.toString());
        listener.owner.handleDynamicLoadFailed(listener.context);
        if (listener.callback != null) {
            listener.callback.onDynamicShortcutsStatus(-6);
        }
    }
}
