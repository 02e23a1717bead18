/*
 * Singleton that holds the app's channel string, pushes it to the APK side and returns it to
 * callers after a server check. init loads a stored value or starts an APK read whose result
 * arrives in onReadResult. getCpChannelInfo queues a callback and either answers at once or runs
 * verifyChannelInfo once the value is known. The initialized and requesting flags gate reads,
 * channelStatus keeps the last check outcome, and queued callbacks are drained on the main thread.
 * init must run first, since the other methods use its context.
 */
package com.vivo.unionsdk.channel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.unionsdk.ModelListStore;
import com.vivo.unionsdk.cmd.CommandClient;
import com.vivo.unionsdk.cmd.SendChannelInfoCommand;
import com.vivo.unionsdk.dynamic.client.internal.DynamicClientHelper;
import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.report.DataReporter;
import com.vivo.unionsdk.utils.LOG;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelInfoManager implements ChannelInfoCallback {

    private static final String TAG = "ChannelInfoManager";

    private Context context;

    /**
     * Set once a value is accepted, from storage in init or from the first read result; while set,
     * onReadResult ignores further results.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * True from requestChannelInfo starting a read until onReadResult arrives, so repeated
     * requests do not start a second read.
     */
    private AtomicBoolean requesting = new AtomicBoolean(false);

    // 0为未验证
    // 1为校验允许，回调本地渠道号
    // 2为校验不允许，回调服务端返回的信息
    private int channelStatus = 0;

    // 始终为null
    private String fallbackChannelInfo = null;

    private String channelInfo;

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private List<ChannelInfoCallback> callbacks = new Vector<>();

    public String getChannelInfo() {
        return channelInfo;
    }

    private ChannelInfoManager() {
    }

    private static class InstanceHolder {
        private static final ChannelInfoManager INSTANCE = new ChannelInfoManager();
    }

    public static ChannelInfoManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 重新读取渠道信息
     */
    public void requestChannelInfo() {
        // Nothing to do once a non-empty value is held, before init has stored a context, or while
        // a read is already in flight.
        if (!TextUtils.isEmpty(channelInfo)) {
            return;
        }
        if (context == null) {
            return;
        }
        if (requesting.get()) {
            return;
        }
        // Clearing initialized lets onReadResult accept this read's value instead of ignoring it.
        initialized.set(false);
        requesting.set(true);
        ChannelInfoLoader.loadChannelInfo(context, this);
    }

    /**
     * 向apk端回调chanelInfo
     */
    private void reportChannelInfoToApk() {
        if (!TextUtils.isEmpty(channelInfo)) {
            // 动态客户端模式下不由sdk发送渠道号
            if (!DynamicClientHelper.getInstance().isAvailable()) {
                SendChannelInfoCommand command = new SendChannelInfoCommand();
                command.setParams(channelInfo);
                CommandClient.getInstance().sendCommandToServer(context.getPackageName(), command);
                LOG.d(TAG, "callbackToApk, channelInfo="+channelInfo);
            }
        }
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        CommandClient.getInstance().init(this.context);
        DynamicClientHelper.getInstance().init(this.context);
        channelInfo = ModelListStore.getInstance(this.context).getChannelInfo();
        // An empty stored value starts a fresh APK read; a stored one marks the manager
        // initialized and restores the saved check status, so status 1 answers callers without a
        // new server check.
        if (TextUtils.isEmpty(channelInfo)) {
            ChannelInfoLoader.loadChannelInfo(this.context, this);
        } else {
            LOG.d(TAG, "init, has ever set channel info..");
            initialized.set(true);
            channelStatus = ModelListStore.getInstance(this.context).getChannelStatus();
        }
    }

    public void getCpChannelInfo(ChannelInfoCallback callback) {
        callbacks.add(callback);
        if (initialized.get()) {
            // Status 1 means an earlier check allowed the value, so callbackToCp substitutes the
            // held channel string for the null argument; status 0 or 2 runs a new check. Before
            // initialization the callback just waits until onReadResult verifies.
            if (channelStatus == 1) {
                callbackToCp(fallbackChannelInfo);
            } else {
                verifyChannelInfo();
            }
        } else {
            LOG.d(TAG, "getCpChannelInfo, wait for channel read result");
        }
    }

    /**
     *  向CP端返回渠道信息
     */
    private void callbackToCp(final String channelInfo) {
        if (callbacks.size() == 0) {
            return;
        }
        // Posting to the main looper makes every queued callback run on the main thread.
        mainHandler.post(new Runnable() {
            public void run() {
                String resultInfo = channelInfo;
                if (resultInfo == null) {
                    resultInfo = "";
                }

                // With status 1 the argument is replaced by the held channel string; otherwise the
                // server message is delivered, with null turned into "".
                if (channelStatus == 1) {
                    resultInfo = ChannelInfoManager.this.channelInfo;
                }

                // Removing each entry before calling it answers every callback once, including any
                // added while the loop runs.
                while (!callbacks.isEmpty()) {
                    callbacks.remove(0).onReadResult(resultInfo);
                }
                LOG.d(TAG, "callbackToCp, channelInfo="+resultInfo);
            }
        });
    }

    /**
     * 验证合法性
     */
    private void verifyChannelInfo() {
        // With no channel string there is nothing to check, so waiting callers get "".
        if (TextUtils.isEmpty(channelInfo)) {
            callbackToCp(null);
            return;
        }
        ChannelInfoRequester.checkChannelInfo(context.getPackageName(), channelInfo, new ChannelVerifyCallback() {
            @Override
            public void onVerifyResult(int allowed, String message) {
                // allowed:是否允许，0-不允许，1-允许
                switch (allowed) {
                    // 0 sets status 2 so the server message is delivered; 1 sets and persists
                    // status 1 for later init calls; other codes, such as -1 or -2 from the
                    // requester, reset to 0 so the next getCpChannelInfo checks again.
                    case 0:
                        channelStatus = 2;
                        break;
                    case 1:
                        channelStatus = 1;
                        ModelListStore.getInstance(context).setChannelStatus(1);
                        break;
                    default:
                        channelStatus = 0;
                        // 非0/1的结果上报
                        DataReporter.reportEvent(context, "9019", String.valueOf(allowed));
                        break;
                }
                // For status 1 this message is ignored in favour of the channel string; otherwise
                // it is the result, which is null, hence "", on a network failure.
                callbackToCp(message);
            }
        });
    }

    @Override
    public void onReadResult(String channelInfo) {
        LOG.d(TAG, "onReadResult, need verify="+callbacks.size());
        // requesting is cleared on every result, even an ignored one, so a later
        // requestChannelInfo can start again.
        requesting.set(false);
        if (initialized.get()) {
            LOG.d(TAG, "onReadResult, already set channel info!");
        } else {
            initialized.set(true);
            // Even an empty result is stored and marks the manager initialized; the next init then
            // sees an empty stored value and reads the APK again.
            this.channelInfo = channelInfo;
            ModelListStore.getInstance(context).setChannelInfo(channelInfo);

            reportChannelInfoToApk();

            // A check runs only if callers are already waiting; otherwise it happens on the next
            // getCpChannelInfo.
            if (callbacks.size() > 0) {
                verifyChannelInfo();
            }
        }
    }

    public interface ChannelVerifyCallback {
        /**
         *  校验回调，若allowed为0则message为提示信息，若allowed为1则message为信息
         */
        void onVerifyResult(int allowed, String message);
    }
}
