/*
 * Stand-in for the plugin service of the vendor's app, which cannot be had here: it keeps each
 * request it is sent and answers checkAbility for the packages it was given. A test binds it
 * with Robolectric's service-binding facility.
 */
package com.vivo.unionsdk.stubs;

import com.vivo.plugin.aidl.PluginService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginServiceStub extends PluginService.Stub {
    /** Each request: command key, JSON argument, package name, SDK version. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();
    private final Set<String> ablePackages = ConcurrentHashMap.newKeySet();

    public PluginServiceStub(String... ablePackages) {
        this.ablePackages.addAll(List.of(ablePackages));
    }

    @Override
    public void sendRequest(String commandKey, String jsonArg, String packageName, int sdkVersion) {
        requests.add(new String[] {commandKey, jsonArg, packageName, String.valueOf(sdkVersion)});
    }

    @Override
    public boolean checkAbility(String packageName, String ability, String extra) {
        return ablePackages.contains(packageName);
    }
}
