/*
 * Base for the assistant's own sessions. The module id and name are fixed to "GRobotSDK", and
 * parse reads the player fields, the page flags and the nested login and user info from the game's
 * JSON. fill copies nested JSON into XYLoginInfo and XYUserInfo by reflection over their public
 * fields. All fields travel through the Parcel in a fixed order, with the two info objects written
 * as Serializable.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;

import com.tencent.grobot.biz.Session;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A session of the assistant itself, for one player of one game.
 */
public abstract class XYBaseSession extends Session {
    public static final String MODULE = "GRobotSDK";
    private int debug;
    private String openid = "";
    private String gameId = "";
    private int loginType;
    private int msdkEnv;
    private XYLoginInfo loginInfo = new XYLoginInfo();
    private XYUserInfo userInfo = new XYUserInfo();

    protected XYBaseSession() {
        moduleId(MODULE);
        moduleName(MODULE);
    }

    protected XYBaseSession(Parcel in) {
        super(in);
        debug = in.readInt();
        openid = in.readString();
        gameId = in.readString();
        loginType = in.readInt();
        msdkEnv = in.readInt();
        // The read order must mirror writeToParcel; the casts hold because these exact types are
        // written there.
        loginInfo = (XYLoginInfo) in.readSerializable();
        userInfo = (XYUserInfo) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(debug);
        dest.writeString(openid);
        dest.writeString(gameId);
        dest.writeInt(loginType);
        dest.writeInt(msdkEnv);
        dest.writeSerializable(loginInfo);
        dest.writeSerializable(userInfo);
    }

    /**
     * Reads the fields of the game's request.
     */
    protected void parse(JSONObject obj) {
        // Every read uses opt getters, so missing keys leave 0, "" or the stated default instead
        // of failing; newActivity defaults to false and isLandscape to true.
        debug = obj.optInt("debug");
        openid = obj.optString("openid");
        gameId = obj.optString("gameId");
        loginType = obj.optInt("loginType");
        msdkEnv = obj.optInt("msdkEnv");
        params(obj.optString("params"));
        isLandscape(obj.optBoolean("isLandscape", true));
        isNewActivity(obj.optBoolean("newActivity", false));
        enableShakeReport(obj.optBoolean("enableShakeReport"));
        // A missing or non-object "loginInfo" gives null, and fill then leaves the existing info
        // object unchanged.
        fill(loginInfo, obj.optJSONObject("loginInfo"));
        fill(userInfo, obj.optJSONObject("userInfo"));
    }

    /** Copies the JSON's values into the public fields of the same name. */
    private static void fill(Object target, JSONObject obj) {
        if (obj == null) {
            return;
        }
        try {
            // getFields returns only public fields, inherited ones included, so private fields are
            // never set.
            for (Field f : target.getClass().getFields()) {
                // Keys absent from the JSON are skipped, so the field keeps its initial value,
                // e.g. "" for strings.
                if (Modifier.isStatic(f.getModifiers()) || !obj.has(f.getName())) {
                    continue;
                }
                // Only int and long get numeric reads; every other field receives the value as a
                // string. For {"areaId":"7"}, optInt parses the text to 7.
                if (f.getType() == int.class) {
                    f.setInt(target, obj.optInt(f.getName()));
                } else if (f.getType() == long.class) {
                    f.setLong(target, obj.optLong(f.getName()));
                } else {
                    f.set(target, obj.optString(f.getName()));
                }
            }
        } catch (IllegalAccessException ex) {
            // Wrapped unchecked, so parse and its callers need no checked exception.
            throw new IllegalStateException(ex);
        }
    }

    public int debug() {
        return debug;
    }

    public String openid() {
        return openid;
    }

    public String gameId() {
        return gameId;
    }

    public int loginType() {
        return loginType;
    }

    public int msdkEnv() {
        return msdkEnv;
    }

    public XYLoginInfo loginInfo() {
        return loginInfo;
    }

    public XYUserInfo userInfo() {
        return userInfo;
    }
}
