/*
 * Reads the app's channel string from its own installed APK on a worker thread and hands it to a
 * callback. The APK path comes from the package manager, and a detector picks a reader by the
 * detected type, falling back to a default read. The result is passed on when it is valid or when
 * the privacy check has not passed. Otherwise, and on any exception, the callback receives an
 * empty string.
 */
package com.vivo.unionsdk.channel;

import android.content.Context;

import com.vivo.unionsdk.open.ChannelInfoCallback;
import com.vivo.unionsdk.manager.PrivacyManager;
import com.vivo.unionsdk.utils.LOG;
import com.vivo.unionsdk.utils.SafetyTask;
import com.vivo.unionsdk.utils.ThreadUtils;
import channelreader.ChannelDetector;
import channelreader.ChannelReaderV1;
import channelreader.ChannelReaderV2;
import channelresult.ChannelReadResult;

import java.io.File;

/**
 * 渠道号读取入口，统一异步化。
 */
public class ChannelInfoLoader {
    /**
     * 从本地apk中读取渠道号
     *
     * 该方法会开启新线程读取本地渠道信息，并检查读取的合法性，并且经由callback返回。不会阻塞主线程。
     *
     * @param context 请传入宿主内的Context，Application即可。
     * @param callback 渠道信息会通过callback回调。
     */
    public static void loadChannelInfo(Context context, ChannelInfoCallback callback) {
        // The package name is taken from the given context, so the APK read is the one installed
        // for that context's package.
        ThreadUtils.runOnWorkerThread(new ChannelInfoReadTask(context, context.getPackageName(), callback));
    }

    private static class ChannelInfoReadTask extends SafetyTask {

        private final Context context;
        private final String packageName;
        private final ChannelInfoCallback callback;

        public ChannelInfoReadTask(Context context, String packageName, ChannelInfoCallback callback) {
            this.context = context;
            this.packageName = packageName;
            this.callback = callback;
        }


        @Override
        public void doTask() {
            // A null callback ends the task before any file access, since there is nowhere to
            // deliver the result.
            if (null == callback) return;
            try {
                File apkFile = new File(context.getPackageManager().getApplicationInfo(packageName, 0).sourceDir);
                int apkSignerVer = ChannelDetector.detectType(apkFile, packageName);
                // The default read always runs first; a detected type of 1 replaces its result
                // with the V1 reader's and 2 with the V2 reader's, while any other value keeps the
                // default result.
                ChannelReadResult readResult = ChannelDetector.readDefault(apkFile, packageName);
                // 按检测到的类型选择读取方式
                if (apkSignerVer == 1) {
                    readResult = ChannelReaderV1.read(apkFile, packageName);
                } else if (apkSignerVer == 2) {
                    readResult = ChannelReaderV2.read(apkFile, packageName);
                }
                // While the privacy manager reports not passed, even an invalid result's channel
                // string is forwarded as is; only with privacy passed does an invalid read
                // collapse to the empty string after logging its exception.
                if (readResult.isValid() || !PrivacyManager.getInstance().isPassed()) {
                    String channelInfoStr = readResult.getChannelInfo();
                    LOG.i("ChannelInfoUtils","channelInfoStr = "+channelInfoStr);
                    callback.onReadResult(channelInfoStr);
                } else {
                    if (null != readResult.exception) {
                        LOG.i("ChannelInfoUtils", "Channel info read exception.", readResult.exception);
                    } else {
                        LOG.i("ChannelInfoUtils", "Channel info read wrong, but can't load exception.");
                    }
                    callback.onReadResult("");
                }
            } catch (Exception e) {
                LOG.e("ChannelInfoUtils", "ReadTask, apk file read exception.", e);
                // A failure anywhere above, including an unknown package, still answers the
                // callback with "" so the caller is never left waiting.
                callback.onReadResult("");
            }
        }
    }
}
