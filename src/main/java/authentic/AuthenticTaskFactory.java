/*
 * Builds a request carrying the app id, the account's open id and token, the action and the
 * calling activity's package name, and sends it to the auth URL when start is called. The reply's
 * status code, or LOAD_FAILED when loading fails, is posted to the UI thread. There, code 200 goes
 * to AuthenticManager.onCheckOk and any other code goes to onCheckFailed.
 */
package authentic;

import android.app.Activity;

import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.config.ConfigDataParser;
import com.vivo.unionsdk.manager.AuthenticManager;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.open.AuthenticCallback;
import com.vivo.unionsdk.utils.ThreadUtils;

import java.util.HashMap;

/**
 * Makes the task that asks the vendor's server whether this user may play this app; the answer
 * goes to AuthenticManager on the main thread.
 */
public class AuthenticTaskFactory {
    /**
     * Passed on as the code when the request itself fails, so it can never be mistaken for the
     * success code 200.
     */
    public static final int LOAD_FAILED = -1;

    /**
     * Only the package name is taken from the activity. Nothing is sent until start is called on
     * the returned task.
     */
    public static AuthenticTask create(AuthenticCallback callback, Activity activity, String action,
            String appId, String openId, String token) {
        HashMap<String, String> values = new HashMap<>();
        values.put("appId", appId);
        values.put("openId", openId);
        values.put("token", token);
        values.put("action", action);
        values.put("packageName", activity.getPackageName());
        return new AuthenticTask(values);
    }

    public static class AuthenticTask {
        private final HashMap<String, String> values;

        AuthenticTask(HashMap<String, String> values) {
            this.values = values;
        }

        public void start() {
            // ConfigDataParser reads the reply's code field as the status code, which answer then
            // checks.
            NetRequest.request(UnionConfig.AUTH_URL, values, new DataLoadListener() {
                @Override
                public void onDataLoadFailed(DataLoadError error) {
                    answer(LOAD_FAILED);
                }

                @Override
                public void onDataLoadSucceeded(LoadResult result) {
                    answer(result.getStatusCode());
                }
            }, new ConfigDataParser(null));
        }

        /**
         * Status 200 counts as success. Any other value, including -1 from a failed load, reaches
         * onCheckFailed, so a reply with code 403 becomes onCheckFailed(403).
         */
        private void answer(final int code) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (code == 200) {
                        AuthenticManager.getInstance().onCheckOk();
                    } else {
                        AuthenticManager.getInstance().onCheckFailed(code);
                    }
                }
            });
        }
    }
}
