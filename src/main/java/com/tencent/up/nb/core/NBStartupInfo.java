/*
 * Holds the parameters a page starts with, and is Parcelable so NBBaseFragment can pass it in its
 * arguments bundle.
 */
package com.tencent.up.nb.core;

import android.os.Parcel;
import android.os.Parcelable;

public class NBStartupInfo implements Parcelable {

    public String downloadUrl;
    public String md5;

    public String webUrl;
    /**
     * Exactly "1" turns on debug mode in NBBaseContainer.
     */
    public String debugNB;

    /**
     * When 0, NBBaseContainer adds no debug label.
     */
    public int debugEnv = 0;
    public String moduleName;
    /**
     * Passed to the page as the "params" string when it is non-empty.
     */
    public String params;

    /**
     * When true, NBBaseContainer runs a shake detector that opens a feedback dialog.
     */
    public boolean enableShakeReport = false;

    public NBStartupInfo() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in a fixed order that the Parcel constructor reads back in the same
     * order, so adding or moving a field means changing both. The boolean is written as a single
     * byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.downloadUrl);
        dest.writeString(this.md5);
        dest.writeString(this.webUrl);
        dest.writeString(this.debugNB);

        dest.writeInt(this.debugEnv);
        dest.writeString(this.moduleName);
        dest.writeString(this.params);

        dest.writeByte((byte) (this.enableShakeReport ? 1 : 0));

    }

    protected NBStartupInfo(Parcel in) {
        this.downloadUrl = in.readString();
        this.md5 = in.readString();
        this.webUrl = in.readString();
        this.debugNB = in.readString();

        this.debugEnv = in.readInt();
        this.moduleName = in.readString();
        this.params = in.readString();

        // Any non-zero byte reads back as true.
        this.enableShakeReport = in.readByte() != 0;
    }

    public static final Creator<NBStartupInfo> CREATOR = new Creator<NBStartupInfo>() {
        @Override
        public NBStartupInfo createFromParcel(Parcel source) {
            return new NBStartupInfo(source);
        }

        @Override
        public NBStartupInfo[] newArray(int size) {
            return new NBStartupInfo[size];
        }
    };

    public NBStartupInfo(String downloadUrl, String md5, String webUrl, String debugNB, int debugEnv, String moduleName, String params, boolean enableShakeReport) {
        this.downloadUrl = downloadUrl;
        this.md5 = md5;
        this.webUrl = webUrl;
        this.debugNB = debugNB;
        this.debugEnv = debugEnv;
        this.moduleName = moduleName;
        this.params = params;
        this.enableShakeReport = enableShakeReport;
    }

    /**
     * Returns every field on its own "name: value" line, with null fields shown as "null".
     */
    public String getReadableString() {
        return "downloadUrl: " + downloadUrl + "\n"
                + "md5: " + md5 + "\n"
                + "webUrl: " + webUrl + "\n"
                + "debugNB: " + debugNB + "\n"
                + "debugEnv: " + debugEnv + "\n"
                + "moduleName: " + moduleName + "\n"
                + "params: " + params + "\n"
                + "enableShakeReport: " + enableShakeReport;
    }
}
