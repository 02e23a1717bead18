package com.vivo.unionsdk.manager;

/**
 * Told once when a share-cookie sync has ended.
 */
public interface SyncCallback {
    /**
     * Carries no outcome; the callee learns only that the sync is over.
     */
    void onComplete();
}
