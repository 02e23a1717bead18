/*
 * Sends SDK reports: a payment report posted to the pay URL, and events with numbered fields whose
 * maps are filled with package, account and signing parameters by ReportHelper. reportPay builds a
 * request map and posts it through NetRequest. Its parser turns respCode and respMsg into a
 * LoadResult, and its listener then records the outcome as event 9043 via reportResult.
 * reportEvent, reportSimpleEvent and reportResult all end in addCommonParams. That method looks up
 * the current package's account in AccountStore and passes it, with the version code, to
 * ReportHelper.addPackageParamsFull; the other addPackageParams variants are thin wrappers over
 * the same call.
 */
package com.vivo.unionsdk.report;

import android.content.Context;
import android.text.TextUtils;

import account.AccountInfo;
import account.AccountStore;

import com.vivo.unionsdk.UnionConfig;
import com.vivo.unionsdk.channel.ChannelInfoManager;
import com.vivo.unionsdk.manager.PackageVersionUtils;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.network.DataLoadError;
import com.vivo.unionsdk.network.DataLoadListener;
import com.vivo.unionsdk.network.DataParser;
import com.vivo.unionsdk.network.LoadResult;
import com.vivo.unionsdk.network.NetRequest;
import com.vivo.unionsdk.utils.Device;
import com.vivo.unionsdk.utils.Helpers;
import com.vivo.unionsdk.utils.NetworkUnit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReporter {

    public static void reportInit(Context context) {
        ReportHelper.init(context);
    }

    public static void reportPay(final Context context, final VivoPayInfo payInfo) {
        HashMap<String, String> value = new HashMap<>();
        // Common fields for the pay map come from ReportHelper.addCommonParams, not from this
        // class's addCommonParams.
        ReportHelper.addCommonParams(value, context);
        value.put("model", Device.getProductName());
        value.put("version", "1.0.0");
        value.put("appid", payInfo.getAppId());
        // Order numbers are optional: null or empty ones are left out of the map instead of being
        // sent as blank values.
        if (!TextUtils.isEmpty(payInfo.getTransNo())) {
            value.put("orderNumber", payInfo.getTransNo());
        }
        if (!TextUtils.isEmpty(payInfo.getCpOrderNo())) {
            value.put("cpOrderNumber", payInfo.getCpOrderNo());
        }
        value.put("channelInfo", ChannelInfoManager.getInstance().getChannelInfo());
        value.put("sdkversion", ReportHelper.SDK_VERSION);

        DataLoadListener listener = new DataLoadListener() {

            @Override
            public void onDataLoadFailed(DataLoadError error) {
                // A transport failure is recorded as outcome 0, with the error's message as the
                // info field.
                reportResult(context, false, error.getMessage());
            }

            @Override
            public void onDataLoadSucceeded(LoadResult loadResult) {
                // Success means the parsed respCode was 200, and then the channel info is reported
                // as info. A null result (the parser got no JSON) or any other code counts as
                // failure; a null result sends an empty string as info.
                if (loadResult != null && loadResult.getStatusCode() == 200) {
                    reportResult(context, true, ChannelInfoManager.getInstance().getChannelInfo());
                } else {
                    reportResult(context, false, (loadResult==null?"":loadResult.getMessage()));
                }
            }

        };
        DataParser parser = new DataParser() {

            @Override
            protected LoadResult parseData(JSONObject json) throws JSONException {
                // Only respMsg and respCode are read; a key missing from the reply is simply not
                // set on the result.
                if (json != null) {
                    LoadResult result = new LoadResult();
                    if (json.has("respMsg")) {
                        result.setMessage(json.getString("respMsg"));
                    }
                    if (json.has("respCode")) {
                        result.setStatusCode(json.getInt("respCode"));
                    }
                    return result;
                }
                return null;
            }
        };
        NetRequest.request(UnionConfig.PAY_URL, value, listener, parser);
    }

    public static void reportSimpleEvent(final Context context, String eventID) {
        reportEvent(context, eventID);
    }

    /**
     * Builds the event map with key and custom1..customN, then adds common params; ReportHelper
     * sends it.
     */
    public static void reportEvent(final Context context, String eventID, String... params) {
        // An empty event id or a null context makes the call do nothing.
        if (TextUtils.isEmpty(eventID) || context == null) {
            return;
        }

        HashMap<String, String> event = new HashMap<>();
        event.put("key", eventID);

        // Extra params map to 1-based keys: reportEvent(ctx, "9043", "a", "b") yields custom1=a
        // and custom2=b. With no params, only key is set.
        for (int i = 1; i <= params.length; i++) {
            event.put("custom" + i, params[i - 1]);
        }

        addCommonParams(event, context);
    }

    public static void addCommonParams(HashMap<String, String> event, Context context) {
        String packageName = context.getPackageName();

        // Without a stored account for this package, openId and sign stay null and are passed on
        // that way.
        String openId = null;
        String sign = null;
        AccountInfo account = AccountStore.getInstance().getAccountInfo(packageName);
        if (account != null) {
            openId = account.getOpenId();
            sign = account.getToken();
        }

        // 补充包名，openid和签名
        int versionCode = PackageVersionUtils.getVersionCode(context, packageName);
        // isCheckSign is always true on this path.
        addPackageParamsFull(event, context, versionCode, packageName, openId, sign, true);
    }

    public static void addPackageParams(HashMap<String, String> event, Context context, int versionCode, String packageName, String openId) {
        // Delegates with a null sign and isCheckSign set to true.
        addPackageParamsNoSign(event, context, versionCode, packageName, openId, true);
    }

    public static void addPackageParamsWithSign(HashMap<String, String> event, Context context, int versionCode, String packageName, String openId, String token) {
        addPackageParamsFull(event, context, versionCode, packageName, openId, token, true);
    }

    public static void addPackageParamsFull(HashMap<String, String> event, Context context, int versionCode, String packageName, String openId, String sign, boolean isCheckSign) {
        ReportHelper.addPackageParamsFull(event, context, versionCode, packageName, openId, sign, isCheckSign);
    }

    public static void addPackageParamsNoSign(HashMap<String, String> event, Context context, int versionCode, String packageName, String openId, boolean isCheckSign) {
        ReportHelper.addPackageParamsFull(event, context, versionCode, packageName, openId, null, isCheckSign);
    }

    /**
     * Builds event 9043 with custom1 = app version name, custom2 = "1" or "0" for the outcome,
     * custom3 = info and custom4 = connection type.
     */
    private static void reportResult(final Context context, boolean isSuccess, String info) {
        // Any exception while collecting these values is swallowed, so recording the outcome
        // cannot throw out of the network callbacks.
        try {
            reportEvent(context, "9043",
                    Helpers.getAppVersionName(context, context.getPackageName()),
                    (isSuccess ? "1" : "0"),
                    info,
                    NetworkUnit.getConnectionType(context));
        } catch (Exception e) {
        }
    }

}
