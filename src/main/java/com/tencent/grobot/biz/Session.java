/*
 * Holds the settings for opening a module (name, id, url, md5, params, display flags, open mode,
 * fallback url and shake feedback) and carries them across Android components as a Parcelable.
 * Each setting has a same-named setter and getter pair. writeToParcel and the Parcel constructor
 * must handle the twelve fields in the same order and with the same types for a round trip to
 * work. Subclasses extend this base and may override checkValuePassed to validate their own
 * fields.
 */
package com.tencent.grobot.biz;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Session implements Parcelable {
        private String moduleName;
        private String moduleId;
        private boolean debugNB;
        private String url;
        private String md5;
        private String params;
        private boolean isLandscape;
        private boolean newActivity;
        private boolean isForce;
        private int openMode;
        private String fallbackUrl;
        private boolean enableShakeReport;

        /**
         * Defaults are empty strings, landscape and new-activity on, the other flags off and
         * openMode 0.
         */
        protected Session() {
            moduleName = "";
            moduleId = "";
            debugNB = false;
            url = "";
            md5 = "";
            params = "";
            isLandscape = true;
            newActivity = true;
            isForce = false;
            openMode = 0;
            fallbackUrl = "";
            enableShakeReport = false;
        }

        /**
         * The defaults are overwritten straight away by values read from the parcel, so they only
         * document what a fresh instance would hold. Fields must be read in exactly the order
         * writeToParcel writes them. One read of the wrong width or kind shifts every later field.
         */
        protected Session(Parcel in) {
            moduleName = "";
            moduleId = "";
            debugNB = false;
            url = "";
            md5 = "";
            params = "";
            isLandscape = true;
            newActivity = true;
            isForce = false;
            openMode = 0;
            fallbackUrl = "";
            enableShakeReport = false;
            moduleName = in.readString();
            moduleId = in.readString();
            // Only a stored 1 gives true, so a session written with debugNB false round-trips as 0
            // and reads back false.
            debugNB = in.readInt() == 1;
            url = in.readString();
            md5 = in.readString();
            params = in.readString();
            isLandscape = in.readInt() == 1;
            newActivity = in.readInt() == 1;
            isForce = in.readInt() == 1;
            openMode = in.readInt();
            fallbackUrl = in.readString();
            // Read as a byte rather than an int to mirror the writeByte at the end of
            // writeToParcel.
            enableShakeReport = in.readByte() == 1;
        }

        /**
         * 本次session是否启用了摇一摇反馈
         */
        public void enableShakeReport(boolean enableShakeReport) {
            // No validation here or in the other setters, so a null string is stored and later
            // written as is.
            this.enableShakeReport = enableShakeReport;
        }

        public boolean enableShakeReport() {
            return enableShakeReport;
        }


        public void moduleName(String moduleName) {
            this.moduleName = moduleName;
        }

        public String moduleName() {
            return moduleName;
        }

        public void moduleId(String moduleId) {
            this.moduleId = moduleId;
        }

        public String moduleId() {
            return moduleId;
        }

        public void debugNB(boolean debugNB) {
            this.debugNB = debugNB;
        }

        public boolean debugNB() {
            return debugNB;
        }

        public void url(String url) {
            this.url = url;
        }

        public String url() {
            return this.url;
        }

        public void md5(String md5) {
            this.md5 = md5;
        }

        public String md5() {
            return md5;
        }

        public void params(String params) {
            this.params = params;
        }

        public String params() {
            return params;
        }

        public void isLandscape(boolean landscape) {
            isLandscape = landscape;
        }

        public boolean isLandscape() {
            return isLandscape;
        }

        /**
         * Zero means the parcel carries no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The setter and getter use the is-prefixed name, but the backing field is newActivity.
         */
        public void isNewActivity(boolean newActivity) {
            this.newActivity = newActivity;
        }

        public boolean isNewActivity() {
            return newActivity;
        }

        public boolean isForce() {
            return isForce;
        }

        public void isForce(boolean isForce) {
            this.isForce = isForce;
        }

        public void openMode(int openMode) {
            this.openMode = openMode;
        }

        public int openMode() {
            return openMode;
        }

        public void fallbackUrl(String fallbackUrl) {
            this.fallbackUrl = fallbackUrl;
        }

        public String fallbackUrl() {
            return fallbackUrl;
        }

        /**
         * 子类对于必要字段需要实现此方法做合法性校验
         *
         * @return true 表示校验通过可以调用
         */
        public boolean checkValuePassed(){
            // The base class accepts any state. Subclasses with required fields narrow this.
            return true;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is the wire format shared with the Parcel constructor. Adding or
            // reordering a field here needs the same change there.
            dest.writeString(moduleName);
            dest.writeString(moduleId);
            // Booleans are encoded as 1 or 0 ints, except the final shake flag, which uses a
            // single byte.
            dest.writeInt(debugNB ? 1 : 0);
            dest.writeString(url);
            dest.writeString(md5);
            dest.writeString(params);
            dest.writeInt(isLandscape ? 1 : 0);
            dest.writeInt(newActivity ? 1 : 0);
            dest.writeInt(isForce ? 1 : 0);
            // Written raw with no range check, so any int set through openMode(int) survives the
            // round trip.
            dest.writeInt(openMode);
            dest.writeString(fallbackUrl);
            dest.writeByte((byte) (enableShakeReport ? 1 : 0));
        }

        @Override
        public String toString() {
            // Lists all twelve fields. String values are wrapped in single quotes, so an empty
            // string shows as '' and a null one as 'null'.
            return "Session{" +
                "moduleName='" + moduleName + '\'' +
                ", moduleId='" + moduleId + '\'' +
                ", debugNB=" + debugNB +
                ", url='" + url + '\'' +
                ", md5='" + md5 + '\'' +
                ", params='" + params + '\'' +
                ", isLandscape=" + isLandscape +
                ", newActivity=" + newActivity +
                ", isForce=" + isForce +
                ", openMode=" + openMode +
                ", fallbackUrl='" + fallbackUrl + '\'' +
                ", enableShakeReport=" + enableShakeReport +
                '}';
        }
    }
