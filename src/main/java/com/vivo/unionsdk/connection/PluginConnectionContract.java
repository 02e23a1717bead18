package com.vivo.unionsdk.connection;

public interface PluginConnectionContract {
    /**
     * Fired from connect on failure, from onServiceConnected on success.
     */
    interface PluginConnectListener {
        /** 0 once the plugin service is bound, another code when binding failed. */
        void onConnectResult(int errorCode);
    }
}
