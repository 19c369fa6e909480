/*
 * Fetches the latest SDK patch description from the newer endpoint, checks it, and reports a
 * PackageInfo through callListener. request() sends the query, including a fixed client version.
 * onHttpResponse requires errCode 0, a data object whose appKey, gameId and system match this
 * client, and a realLink carrying an md5 query parameter. A forced parameter equal to "1" is
 * passed as callListener's third argument. Each failure reports -1, the server errCode or the
 * transport code, with no package.
 */
package com.tencent.grobot.pack;

import android.net.Uri;
import android.text.TextUtils;

import com.tencent.grobot.api.system.HTTPS;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拉取服务器最新的SDK级别的补丁包
 *
 */
public final class PackLoaderV2 extends IPackLoader implements HTTPS.Listener {

  private static final String TAG = "PackLoaderV2";

  /**
   * @param gameId
   * @param openId
   * @param isDebug true-测试环境；false-正式环境
   */
  public PackLoaderV2(String gameId, String openId, boolean isDebug) {
    super(gameId, openId, isDebug);
  }

  /**
   * 发送请求包信息请求到服务器
   */
  @Override
  public void request() {
    StringBuilder builder = new StringBuilder();
    if (isDebug) {
      builder.append("https://staging.update-service.example");
    } else {
      builder.append("https://update-service.example");
    }
    builder.append("/native/pack/nburl?appKey=YOUR_APP_KEY&gameId=").append(gameId).append("&openId=").append(openId)
        .append("&system=Android&version=5.0.6");
    HTTPS.get(builder.toString(), this);
  }

  @Override
  public void onHttpResponse(int result, String params) {
    if (result == 0 && !TextUtils.isEmpty(params)) {

      try {
        //字符串转换成JSONObject对象,获取一级JSON对象
        JSONObject obj = new JSONObject(params);
        // A body without errCode defaults to -1 and is reported as error -1 by the else branch.
        int errCode = obj.optInt("errCode", -1);
        if (errCode == 0) {
          JSONObject dataObj = obj.optJSONObject("data");
          if (dataObj == null) {
            callListener(-1, null, false);
            return;
          }
          String appKey = dataObj.optString("appKey");
          String gameIdCode = dataObj.optString("gameId");
          String system = dataObj.optString("system");
          // The reply must echo this client's app key, game id and Android platform; for example,
          // data for gameId "12" is rejected when this loader holds "34".
          if (!("YOUR_APP_KEY".equals(appKey) && gameId.equals(gameIdCode) && "Android".equals(system))) {
            callListener(-1, null, false);
            return;
          }
          String realLink = dataObj.optString("realLink");
          if (TextUtils.isEmpty(realLink)) {
            callListener(-1, null, false);
            return;
          }
          // getQueryParameter throws UnsupportedOperationException for an opaque URI such as
          // "mailto:x"; that case and a NullPointerException both report -1.
          try {
            Uri uri = Uri.parse(realLink);
            String md5 = uri.getQueryParameter("md5");
            String forced = uri.getQueryParameter("forced");
            if (!TextUtils.isEmpty(md5)) {
              PackageInfo packageInfo = new PackageInfo();
              packageInfo.fileMD5 = md5;
              packageInfo.versionNo = dataObj.optString("reqVersion");
              // fileName and urlMD5 both hash the full realLink, so a change in any query
              // parameter gives a new cache file name.
              packageInfo.fileName = MD5Util.getMD5(realLink) + ".zip";
              packageInfo.downloadUrl = realLink;
              packageInfo.urlMD5 = MD5Util.getMD5(realLink);
              callListener(0, packageInfo, "1".equals(forced));
              return;
            }
          } catch (NullPointerException e) {
            callListener(-1, null, false);
            return;
          } catch (UnsupportedOperationException e) {
            callListener(-1, null, false);
            return;
          }
          // Reached when realLink has no md5 parameter.
          callListener(-1, null, false);
        } else {
          // A non-zero server errCode is passed through unchanged.
          callListener(errCode, null, false);
        }
      } catch (JSONException e) {
        TLog.e(TAG, " onHttpResponse" + e);
        callListener(-1, null, false);
      }
    } else {
      // Transport status 0 with an empty body becomes -1; other statuses are passed on as they
      // are.
      callListener(result == 0 ? -1 : result, null, false);
    }
  }

  @Override
  public void onDownloadProgress(long progress, long total) {

  }
}
