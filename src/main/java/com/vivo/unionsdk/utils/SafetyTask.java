package com.vivo.unionsdk.utils;

/**
 * A Runnable whose failure is logged instead of ending the thread it runs on.
 */
public abstract class SafetyTask implements Runnable {
    @Override
    public void run() {
        // Catches Throwable, not just Exception, so errors are logged too; nothing reaches the
        // caller.
        try {
            doTask();
        } catch (Throwable t) {
            LOG.e("SafetyTask", "task failed", t);
        }
    }

    public abstract void doTask();
}
