package com.vivo.plugin.aidl;

// The plugin app's service interface, bound by PluginConnection.
interface PluginService {
    void sendRequest(String commandKey, String jsonArg, String packageName, int sdkVersion);
    boolean checkAbility(String packageName, String ability, String extra);
}
