/*
 * Gets a Huawei OAID and reports it through the getter's onComplete with a DeviceIDResult.
 * getIdFromSettings first reads the OAID from a global setting. Only if that read yields null does
 * it fall back to bindHuaweiService, which binds an OpenIDs service in one of three packages and
 * reads the OAID from the binder on a new thread. Both paths read and log the track-limit flag,
 * but the flag never changes the result that is reported.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;
import com.belmeno.mgpa.deviceid.utils.OSUtil;

public class HuaweiDeviceIdGetter extends DeviceIdProvider {
    public HuaweiDeviceIdGetter(Context context, IDeviceIDGetter getter) {
        super(context, getter);
    }

    private String readOaidFromSettings() {
        String oaid;
        try {
            // Any exception from this read becomes null, which getIdFromSettings treats as not
            // found and answers by binding the service.
            oaid = Settings.Global.getString(context.getContentResolver(), "pps_oaid");
        } catch (Exception ex) {
            ex.printStackTrace();
            oaid = null;
        }
        return oaid;
    }

    private void fetchOaidFromService(IBinder iBinder) {
        try {
            HuaweiIdentityService manager = HuaweiIdentityService.Stub.asInterface(iBinder);
            String oaid = manager.getOaid();
            boolean trackLimited = manager.isTrackLimited();

            LogUtil.debug("huawei device limit status: " + trackLimited  + " , oaid: " + oaid);

            // A null or empty OAID from the service reports OAID_GET_NULL with a null id instead
            // of SUCCESS.
            if (TextUtils.isEmpty(oaid)) {
                getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            } else {
                getter.onComplete(DeviceIDResult.SUCCESS, oaid);
            }
        } catch (Exception e) {
            // A failing binder call reports OAID_GET_EXCEPTION with a null id.
            LogUtil.error("get device id exception!", e);
            getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        }
    }


    /**
     * 读取是否开启了 limit tracking
     */
    private boolean isTrackLimited() {
        String limit = Settings.Global.getString(context.getContentResolver(), "pps_track_limit");
        // parseBoolean gives true only for "true" in any case, so a missing setting (null) reads
        // as false.
        return Boolean.parseBoolean(limit);
    }

    public void getIdFromSettings() {
        boolean isLimited = isTrackLimited();
        String oaid = readOaidFromSettings();

        LogUtil.debug("get device id by setting, limit: " + isLimited + " , oaid: " + oaid);

        // Only null triggers the service fallback; an empty string from the setting is still
        // reported as SUCCESS.
        if (oaid != null) {
            LogUtil.print("get huawei device id by setting success!");
            getter.onComplete(DeviceIDResult.SUCCESS, oaid);
        } else {
            bindHuaweiService();
        }
    }

    public void bindHuaweiService() {
        LogUtil.print("get huawei device id by setting failed! now try service.");

        String packageName = "com.huawei.hwid";

        // Choice of package: com.huawei.hwid if it is installed, else com.huawei.hwid.tv if it is
        // installed, else com.huawei.hms without any check.
        if (OSUtil.checkAppExsits(context, "com.huawei.hwid") == false) {
            if (OSUtil.checkAppExsits(context, "com.huawei.hwid.tv") == false) {
                packageName = "com.huawei.hms";
            } else {
                packageName = "com.huawei.hwid.tv";
            }
        }

        Intent serviceIntent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE");
        serviceIntent.setPackage(packageName);
        bindService(serviceIntent, new DeviceIdProvider.ServiceConnectionCallback() {

            @Override
            public void onConnected(final IBinder binder) {
                LogUtil.print("huawei device id service connected success! start to check oaid!");
                // The binder calls run on a new thread instead of the thread that invokes
                // onConnected.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        fetchOaidFromService(binder);
                    }
                }).start();
            }
        });
    }
}
