/*
 * Session for another NB module, built from the game's JSON by parse or rebuilt from a Parcel.
 * parse fills the base fields plus type and requestUrl, rejects an empty moduleId or moduleName,
 * and stores the result as "current_session". cacheUrl and cacheMd5 start empty and are set later
 * through their setters. The four own fields travel through the Parcel after the base fields.
 */
package com.tencent.grobot.biz.other;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.SessionsException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session of another NB module, opened by the game with a JSON string: moduleId, moduleName,
 * type (0: download url/md5 directly, else ask requestUrl for them), url, md5, requestUrl, params,
 * isLandscape, debug. It always opens in CoreActivity, where close reaches it.
 */
public class OtherSession extends Session {
    /**
     * Per the class comment, 0 means url and md5 are downloaded directly, and other values mean
     * requestUrl is asked for them.
     */
    private int type;
    private String requestUrl = "";
    private String cacheUrl = "";
    private String cacheMd5 = "";

    public static OtherSession parse(String json) throws SessionsException {
        OtherSession ses = new OtherSession();
        try {
            JSONObject obj = new JSONObject(json);
            ses.moduleId(obj.optString("moduleId"));
            ses.moduleName(obj.optString("moduleName"));
            // optInt gives 0 when "type" is missing or not a number, so such a request takes the
            // direct-download path.
            ses.type = obj.optInt("type");
            ses.requestUrl = obj.optString("requestUrl");
            ses.url(obj.optString("url"));
            ses.md5(obj.optString("md5"));
            ses.params(obj.optString("params"));
            // isLandscape defaults to true when the key is absent, and debug defaults to false.
            ses.isLandscape(obj.optBoolean("isLandscape", true));
            ses.debugNB(obj.optBoolean("debug"));
        } catch (JSONException ex) {
            // Only text that is not a JSON object reaches here; the opt getters never throw, so
            // missing keys yield empty or zero values instead.
            throw new SessionsException("bad session: " + ex.getMessage());
        }
        // Both names are required; on failure nothing is stored as the current session.
        if (TextUtils.isEmpty(ses.moduleId()) || TextUtils.isEmpty(ses.moduleName())) {
            throw new SessionsException("moduleId/moduleName is empty");
        }
        // Replaces any earlier current session, including an XY one, so XYBusiness.isShowing then
        // returns false.
        Sessions.put("current_session", ses);
        return ses;
    }

    private OtherSession() {
    }

    protected OtherSession(Parcel in) {
        super(in);
        type = in.readInt();
        requestUrl = in.readString();
        cacheUrl = in.readString();
        cacheMd5 = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(type);
        dest.writeString(requestUrl);
        dest.writeString(cacheUrl);
        dest.writeString(cacheMd5);
    }

    public static final Parcelable.Creator<OtherSession> CREATOR = new Parcelable.Creator<OtherSession>() {
        @Override
        public OtherSession createFromParcel(Parcel in) {
            return new OtherSession(in);
        }

        @Override
        public OtherSession[] newArray(int size) {
            return new OtherSession[size];
        }
    };

    public int type() {
        return type;
    }

    public String requestUrl() {
        return requestUrl;
    }

    public void cacheUrl(String cacheUrl) {
        this.cacheUrl = cacheUrl;
    }

    public String cacheUrl() {
        return cacheUrl;
    }

    public void cacheMd5(String cacheMd5) {
        this.cacheMd5 = cacheMd5;
    }

    public String cacheMd5() {
        return cacheMd5;
    }
}
