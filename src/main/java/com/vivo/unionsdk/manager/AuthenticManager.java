/*
 * Runs one authentication request for a calling activity, either through a plugin service
 * connection or by starting an auth task directly. startAuthentication blocks repeat calls and
 * stores the callback, activity and action in fields. It then loads the stored openId and token,
 * fills authParams, reports event "300" and tries to connect the plugin. When the plugin is
 * available, onConnectResult starts the task later; otherwise the task starts at once. onCheckOk
 * and onCheckFailed deliver the result, report "301" and clear the per-request fields. sendCommand
 * and checkApkAbility go through the plugin service when isPluginAvailable() is true, and through
 * CommandClient otherwise.
 */
package com.vivo.unionsdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.vivo.plugin.aidl.PluginService;
import com.vivo.unionsdk.cmd.BaseCommand;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.connection.PluginConnection;
import com.vivo.unionsdk.connection.PluginConnectionContract;
import com.vivo.unionsdk.dynamic.client.internal.DynamicClientHelper;
import com.vivo.unionsdk.open.AuthenticCallback;
import com.vivo.unionsdk.report.DataReporter;
import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.LOG;
import authentic.AuthenticTaskFactory;
import account.AccountInfo;
import account.AccountStore;

import java.util.HashMap;
import java.util.Map;

public class AuthenticManager implements PluginConnectionContract.PluginConnectListener {
    /**
     * Per-request state written by startAuthentication and read later by onConnectResult.
     * resetAuthState nulls the callback, activity and connection, but leaves authAction and the
     * account fields in place.
     */
    private AuthenticCallback authCallback;
    private Activity authActivity;
    /**
     * Null when the plugin is unavailable, after a failed connect, or after reset.
     * getPluginService and the direct-start check in startAuthentication both test it.
     */
    private PluginConnection pluginConnection;
    /**
     * Set only through setAppId and never reset, so every request uses the last value set.
     */
    private String authAppId;
    /**
     * Filled by loadAccountInfo; when no account is stored for the package, the values from the
     * previous request stay.
     */
    private String authOpenId;
    private String authToken;
    private String authAction;
    /**
     * getAuthParams returns this same map, and fillAuthParams overwrites the same three keys on
     * each request, so holders of the map see later values.
     */
    private HashMap<String, String> authParams;
    /**
     * The no-argument Handler binds to the looper of the thread that first triggers creation of
     * the instance.
     */
    private Handler authHandler;
    /**
     * Set at request start and cleared only by the delayed runnable, not by the result callbacks.
     */
    private boolean authInProgress;

    private AuthenticManager() {
        authInProgress = false;
        authHandler = new Handler();
        authParams = new HashMap<>();
    }

    /**
     * Class initialization of the holder runs once, so all callers share one instance.
     */
    public static AuthenticManager getInstance() {
        return AuthenticHolder.instance;
    }

    /**
     * Returns null both when there is no connection and when the connection has no service yet.
     */
    private PluginService getPluginService() {
        if (pluginConnection != null && pluginConnection.getPluginService() != null) {
            return pluginConnection.getPluginService();
        }

        return null;
    }

    public Map<String, String> getAuthParams() {
        return authParams;
    }

    public void onCheckOk() {
        LOG.d("Authentic.AuthenticManager", "do Check Ok !");
        if (null != authCallback) {
            authCallback.verifyOk();
        }
        // Reported with value "0"; the failure path reports the code instead, e.g. authCode 5
        // gives "301", "5".
        DataReporter.reportEvent(authActivity, "301", "0");
        resetAuthState();
    }

    public void onCheckFailed(int authCode) {
        LOG.d("Authentic.AuthenticManager", "do Check fail, Code = " + authCode);
        if (null != authCallback) {
            authCallback.verifyFailed(authCode);
        }
        DataReporter.reportEvent(authActivity, "301", String.valueOf(authCode));
        resetAuthState();
    }

    public void setAppId(String appId) {
        authAppId = appId;
    }

    private void loadAccountInfo(String pkg) {
        AccountInfo account = AccountStore.getInstance().getAccountInfo(pkg);
        if (null != account) {
            authOpenId = account.getOpenId();
            authToken  = account.getToken();
        }
    }

    /**
     * The connection reports back through onConnectResult because this object is passed as the
     * listener. CommandClient is initialized only on this path.
     */
    private void initPluginConnection(Context context) {
        if (isPluginAvailable()) {
            pluginConnection = new PluginConnection(context,
                    "-1", 1,
                    Helpers.getAppVersionCode(context, "com.vivo.sdkplugin"),
                    this);
            pluginConnection.connect();
            CommandClient.getInstance().init(context);
        } else {
            pluginConnection = null;
        }
    }

    @Override
    public void onConnectResult(int errorCode) {
        // On a non-zero code the connection is dropped, so getPluginService returns null
        // afterwards; the task still starts in both cases, using the stored request fields.
        if (errorCode != 0) {
            pluginConnection = null;
        }
        AuthenticTaskFactory.create(authCallback, authActivity, authAction, authAppId, authOpenId, authToken).start();
    }

    public void startAuthentication(AuthenticCallback authenticCallback, Activity activity, String action) {
        if (authInProgress) {
            return;
        }

        // activity must be non-null, since getPackageName is called on it here and below.
        LOG.d("Authentic.AuthenticManager", "doAuthenticAction start ! PackageName = " + activity.getPackageName());

        // 防短时间重复点击，1秒后可重入
        authHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                authInProgress = false;
            }
        }, 1000);
        // A second call within the 1000 ms window returns at the top without any callback.
        authInProgress = true;

        authCallback = authenticCallback;
        authActivity = activity;
        authAction = action;

        // Runs before fillAuthParams so that the params carry this request's openId and token.
        loadAccountInfo(activity.getPackageName());
        fillAuthParams();

        DataReporter.reportEvent(authActivity, "300");

        initPluginConnection(activity);

        // With no connection no connect callback will arrive, so the task must be started here
        // instead.
        if (null == pluginConnection) {
            AuthenticTaskFactory.create(authenticCallback, activity, action, authAppId, authOpenId, authToken).start();
        }
    }

    private void sendCommandViaPlugin(String packageName, BaseCommand command) {
        try {
            if (getPluginService() != null) {
                getPluginService().sendRequest(command.getCommandKey(), command.getJsonArg(), packageName,
                        4820);
            }
        } catch (RemoteException e) {
            // On RemoteException the command is dropped after logging; when no service is bound,
            // nothing is sent at all.
            LOG.i("Authentic.AuthenticManager", "sendCommandToServer exception: ", e);
        }
    }

    public void sendCommand(String packageName, BaseCommand command) {
        if (isPluginAvailable()) {
            sendCommandViaPlugin(packageName, command);
        } else {
            CommandClient.getInstance().sendCommandToServer(packageName, command);
        }
    }

    /**
     * Returns false both when no service is bound and when the remote call throws.
     */
    private boolean checkAbilityViaPlugin(final String pkgName) {
        if (getPluginService() != null) {
            try {
                return getPluginService().checkAbility(pkgName, null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public boolean checkApkAbility(final String pkgName) {
        if (isPluginAvailable()) {
            return checkAbilityViaPlugin(pkgName);
        } else {
            return CommandClient.getInstance().checkApkAbility(pkgName);
        }
    }

    private void fillAuthParams() {
        authParams.put("appId", authAppId);
        authParams.put("openId", authOpenId);
        authParams.put("token", authToken);
    }

    /**
     * authInProgress is not touched here; it clears only through the one-second timer.
     */
    private void resetAuthState() {
        authActivity = null;
        pluginConnection = null;
        authCallback = null;
        PackageVersionUtils.getInstance().releaseCache();
        PackageVersionUtils.getInstance().releaseLoaders();
    }

    public boolean isPluginAvailable() {
        return DynamicClientHelper.getInstance().isAvailable();
    }

    static class AuthenticHolder {
        static AuthenticManager instance = new AuthenticManager();
    }
}
