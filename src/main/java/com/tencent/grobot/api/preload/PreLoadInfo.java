/*
 * Holds the list of packages to preload, built from a JSON array whose objects each give a module
 * name, id, package URL, MD5 and an optional orientation. The constructor puts a default
 * "GRobotSDK" entry first, with its URL, MD5 and font taken from GRobot remote strings, and parse
 * appends one Biz per JSON object after it. Biz can also be written to and read back from a
 * Parcel.
 */
package com.tencent.grobot.api.preload;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预下载的数据结构
 */
public class PreLoadInfo {
	private static final String TAG = "PreLoadSession";

	protected static final class Biz implements Parcelable {
		public String name = "";
		public String id = "";
		public String url = "";
		public String md5 = "";
		public boolean fromRemote = false;
		public String oriented = "";
		public String fontName = "";
		public String fontUrl = "";
		private Biz() { }

		/**
		 * Fields are read in exactly the order writeToParcel writes them, with fromRemote carried
		 * as the int 1 or 0; changing one side without the other shifts every later field.
		 */
		private Biz(Parcel parcel) {
			name = parcel.readString();
			id = parcel.readString();
			url = parcel.readString();
			md5 = parcel.readString();
			fromRemote = parcel.readInt() == 1;
			oriented = parcel.readString();
			fontName = parcel.readString();
			fontUrl = parcel.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeString(id);
			dest.writeString(url);
			dest.writeString(md5);
			dest.writeInt(fromRemote ? 1 : 0);
			dest.writeString(oriented);
			dest.writeString(fontName);
			dest.writeString(fontUrl);
		}

		public static final Creator<Biz> CREATOR = new Creator<Biz>() {
			@Override
			public Biz createFromParcel(Parcel in) {
				return new Biz(in);
			}

			@Override
			public Biz[] newArray(int size) {
				return new Biz[size];
			}
		};
	}

	final List<Biz> bizList = new ArrayList<>();

	public static PreLoadInfo parse(String str) throws IllegalArgumentException {
		final PreLoadInfo info = new PreLoadInfo();

		// A null or empty string gives only the default entry, elements that are not JSON objects
		// are skipped, and invalid JSON raises IllegalArgumentException.
		if (!TextUtils.isEmpty(str)) {
			try {
				final JSONArray array = new JSONArray(str);
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						final JSONObject object = array.optJSONObject(i);
						if (object != null) {
							final Biz biz = new Biz();
							biz.name = object.optString("moduleName", "");
							biz.id = object.optString("moduleId", "");
							biz.fromRemote = object.optBoolean("fromRemote", false);
							// 如果需要从远程获取数据，需要使用GRobot.getStringFromRemote的value
							if (biz.fromRemote) {
								// Here "package" and "md5" hold the names of remote strings, which
								// are looked up through GRobot to get the actual URL and MD5.
								biz.url = GRobot.getStringFromRemote(object.optString("package", ""));
								biz.md5 = GRobot.getStringFromRemote(object.optString("md5", ""));
							} else {
								biz.url = object.optString("package", "");
								biz.md5 = object.optString("md5", "");
							}
							biz.oriented = object.optString("oriented", "");
							// Parsed entries never carry a font, so only the default entry can
							// trigger a font download in NBPreloader.
							biz.fontName = "";
							biz.fontUrl = "";
							info.bizList.add(biz);
						}
					}
				}
			} catch (JSONException e) {
				ApiLog.d(TAG, "parse, failed" + e);
				throw new IllegalArgumentException("parse json fail", e);
			}
		}
		return info;
	}

	PreLoadInfo() {
		final Biz biz = new Biz();
		biz.name = "";
		biz.id = "GRobotSDK";
		biz.url = GRobot.getStringFromRemote("XYPackageURL");
		biz.md5 = GRobot.getStringFromRemote("XYPackageMD5");
		biz.fromRemote = true;
		biz.fontName = GRobot.getStringFromRemote("XYFontName");
		biz.fontUrl = GRobot.getStringFromRemote("XYFont");
		bizList.add(biz);
	}
}
