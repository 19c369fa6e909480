/*
 * Session for the assistant opened by the game's script. parse reads the shared fields through the
 * base parse, then greeting, sceneCode and heroId. It returns null instead of throwing when the
 * text is not a JSON object, and callers check for that null. The three extra fields travel
 * through the Parcel after the base fields.
 */
package com.tencent.grobot.biz.xy;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The assistant opened by the game's script (showNativeView / init).
 */
public class XYSession extends XYBaseSession {
    private String greeting = "";
    private int sceneCode;
    private int heroId;

    /**
     * @return null when the request is not JSON
     */
    public static XYSession parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            XYSession ses = new XYSession();
            // The base fields are read first; missing extra keys then give "" or 0.
            ses.parse(obj);
            ses.greeting = obj.optString("greeting");
            ses.sceneCode = obj.optInt("sceneCode");
            ses.heroId = obj.optInt("heroId");
            return ses;
        } catch (JSONException ex) {
            return null;
        }
    }

    private XYSession() {
    }

    /**
     * The read order must mirror writeToParcel, after the base fields.
     */
    protected XYSession(Parcel in) {
        super(in);
        greeting = in.readString();
        sceneCode = in.readInt();
        heroId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(greeting);
        dest.writeInt(sceneCode);
        dest.writeInt(heroId);
    }

    public static final Parcelable.Creator<XYSession> CREATOR = new Parcelable.Creator<XYSession>() {
        @Override
        public XYSession createFromParcel(Parcel in) {
            return new XYSession(in);
        }

        @Override
        public XYSession[] newArray(int size) {
            return new XYSession[size];
        }
    };

    public String greeting() {
        return greeting;
    }

    public int sceneCode() {
        return sceneCode;
    }

    public int heroId() {
        return heroId;
    }
}
