/*
 * Gets an OUID from the service in the com.heytap.openid package and reports it through the
 * getter. requestOppoId first checks that this package is installed with a version code of at
 * least 1 and reports VENDOR_NOT_SUPPORT otherwise. It then binds the service with an explicit
 * component and action. On connection, fetchOuid passes the app's package name, the SHA-1 hex of
 * its first signature and the key "OUID" to getIdentity. It maps an empty id, an exception or a
 * real id to DeviceIDResult codes.
 */
package com.belmeno.mgpa.deviceid.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.text.TextUtils;

import com.belmeno.mgpa.deviceid.DeviceIDResult;
import com.belmeno.mgpa.deviceid.IDeviceIDGetter;
import com.belmeno.mgpa.deviceid.utils.LogUtil;

import java.security.MessageDigest;

public class OppoDeviceIdGetter extends DeviceIdProvider {
    public OppoDeviceIdGetter(Context context, IDeviceIDGetter getter) {
        super(context, getter);
    }

    /**
     * Returns null when the package info, the signatures or the SHA1 digest cannot be had, and
     * that null goes to getIdentity as it is.
     */
    private String getSignatureHash() {
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;
        Signature[] signatures = null;
        try {
            //这里指定必须是 PackageManager.GET_SIGNATURES = 64
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            signatures = packageInfo.signatures;
        }
        String signature = null;
        if (signatures != null && signatures.length > 0) {
            // Only the first signature is hashed; any others are ignored.
            Signature sign = signatures[0];
            byte[] dataSign = sign.toByteArray();
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] digest = md.digest(dataSign);
                StringBuilder sb = new StringBuilder();
                for (byte b : digest) {
                    // ORing with 0x100 forces three hex digits and substring(1,3) keeps the last
                    // two, so each byte becomes a zero-padded lowercase pair: 0x0A gives "10a" and
                    // then "0a", and -1 masks to 0xFF, giving "1ff" and then "ff". A 20-byte
                    // digest gives 40 characters.
                    sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
                }
                signature = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return signature;
    }

    private void fetchOuid(IBinder iBinder) {
        try {
            OppoIdentityService  manager = OppoIdentityService.Stub.asInterface(iBinder);
            String oUid = manager.getIdentity(context.getPackageName(), getSignatureHash(), "OUID");
            // A null or empty id reports OAID_GET_NULL, and an exception in the binder call
            // reports OAID_GET_EXCEPTION.
            if (TextUtils.isEmpty(oUid)) {
                getter.onComplete(DeviceIDResult.OAID_GET_NULL, null);
            } else {
                getter.onComplete(DeviceIDResult.SUCCESS, oUid);
            }
        } catch (Exception e) {
            LogUtil.error("get device id exception!", e);
            getter.onComplete(DeviceIDResult.OAID_GET_EXCEPTION, null);
        }
    }

    private boolean isOppoServiceAvailable() {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            // getPackageInfo throws when the package is not installed, and the catch below turns
            // that into false.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.heytap.openid", 0);
            if (packageInfo == null) {
                return false;
            }
            // Any version code of 1 or more counts as available; a lower one falls through to
            // false.
            if (packageInfo.getLongVersionCode() >= 1) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private Intent buildOppoIntent() {
        Intent intent = new Intent();
        ComponentName componentName = new ComponentName("com.heytap.openid",
                "com.heytap.openid.IdentifyService");
        // The intent names both the exact component and the action, so it targets that one
        // service.
        intent.setComponent(componentName);
        intent.setAction("action.com.heytap.openid.OPEN_ID_SERVICE");
        return intent;
    }

    public void requestOppoId() {
        if (!isOppoServiceAvailable()) {
            LogUtil.debug("This device is not support for getting oppo device id.");
            getter.onComplete(DeviceIDResult.VENDOR_NOT_SUPPORT, null);
            return;
        }
        bindService(buildOppoIntent(), new DeviceIdProvider.ServiceConnectionCallback() {
            @Override
            public void onConnected(IBinder binder) {
                // fetchOuid runs on whatever thread calls onConnected; unlike the Huawei path, no
                // new thread is started.
                fetchOuid(binder);
            }
        });
    }
}
