/*
 * Session for the GCloud-opened assistant. The constructor wraps brokerPort and accessKey into a
 * JSON string under "params", adds gameId, openid and debug from the SDK init params, and feeds
 * the result to the base parse. The pack URL and MD5 are kept beside it and travel through the
 * Parcel after the base fields.
 */
package com.tencent.grobot.biz.gcloud;

import android.os.Parcel;
import android.os.Parcelable;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.biz.xy.XYBaseSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The assistant opened by the GCloud variant: a broker port and access key for the page, the pack
 * the game's remote config names, and the game id, openid and debug flag of the SDK init params.
 */
public class GCloudSession extends XYBaseSession {
    private String packageUrl = "";
    private String packageMD5 = "";

    GCloudSession(int brokerPort, String accessKey, String packageUrl, String packageMD5) {
        this.packageUrl = packageUrl;
        this.packageMD5 = packageMD5;
        try {
            JSONObject obj = new JSONObject().put("brokerPort", brokerPort).put("accessKey", accessKey);
            GRobot.SdkInitExParams init = GRobot.getSdkInitExParams();
            // debug is sent as 1 or 0 because the base parse reads it with optInt; e.g. port 8080
            // and key "k" give params text {"brokerPort":8080,"accessKey":"k"}.
            parse(new JSONObject().put("params", obj.toString()).put("gameId", init.gameId)
                    .put("openid", init.openId).put("debug", init.isDebugEnv ? 1 : 0));
        } catch (JSONException ex) {
            // The checked JSONException is rethrown unchecked, so callers of the constructor need
            // no catch.
            throw new IllegalStateException(ex);
        }
    }

    protected GCloudSession(Parcel in) {
        super(in);
        packageUrl = in.readString();
        packageMD5 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in this same order: base fields first, then packageUrl,
        // then packageMD5.
        super.writeToParcel(dest, flags);
        dest.writeString(packageUrl);
        dest.writeString(packageMD5);
    }

    public static final Parcelable.Creator<GCloudSession> CREATOR = new Parcelable.Creator<GCloudSession>() {
        @Override
        public GCloudSession createFromParcel(Parcel in) {
            return new GCloudSession(in);
        }

        @Override
        public GCloudSession[] newArray(int size) {
            return new GCloudSession[size];
        }
    };

    public String packageUrl() {
        return packageUrl;
    }

    public String packageMD5() {
        return packageMD5;
    }
}
