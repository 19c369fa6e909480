/*
 * Fetches the latest SDK-level patch package description from the update service and reports it
 * through callListener. request() sends a GET carrying gameId and openId to the staging or
 * production host, with this object as the HTTPS listener. onHttpResponse takes a JSON payload
 * from the body or, on a 302, from the redirect parameters, and resolveRetString turns it into a
 * PackageInfo. Success reports 0 with the package, failures report an error code with null, and
 * the third argument is always false here.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

/**
 * 拉取服务器最新的SDK级别的补丁包
 *
 */
public final class PackLoaderV1 extends IPackLoader implements HTTPS.Listener {

  private static final String TAG = "PackLoaderV1";

  /**
   * @param gameId
   * @param openId
   * @param isDebug true-测试环境；false-正式环境
   */
  public PackLoaderV1(String gameId, String openId, boolean isDebug) {
    super(gameId, openId, isDebug);
  }

  @Override
  public void request() {
    StringBuilder builder = new StringBuilder();
    // isDebug true picks the staging host; false picks the production host.
    if (isDebug) {
      builder.append("https://staging.update-service.example");
    } else {
      builder.append("https://update-service.example");
    }
    builder.append("/native/pack/url?appKey=YOUR_APP_KEY&gameId=").append(gameId).append("&openId=").append(openId)
        .append("&system=Android");
    HTTPS.get(builder.toString(), this);
  }

  @Override
  public void onHttpResponse(int result, String params) {
    // Status 0 with a non-empty body counts as a reply; the payload comes from "data", falling
    // back to "result", and is parsed again as JSON by resolveRetString.
    if (result == 0 && !TextUtils.isEmpty(params)) {

      try {
        //字符串转换成JSONObject对象,获取一级JSON对象
        JSONObject obj = new JSONObject(params);
        String data = obj.optString("data");
        if (!TextUtils.isEmpty(data)) {
          resolveRetString(data);
        } else {
          String rslt = obj.optString("result");
          if (!TextUtils.isEmpty(rslt)) {
            resolveRetString(rslt);
          } else {
            TLog.e(TAG, "onHttpResponse:" + result + " result:" + params);
            callListener(-1, null, false);
          }
        }
      } catch (Exception e) {
        TLog.e(TAG, " onHttpResponse" + e);
        callListener(-1, null, false);
      }
    } else if (result == 302) {
      // 解析URL参数
      if (!TextUtils.isEmpty(params)) {
        // On a 302, params is handed to FuncUtils.parseUrlData, and a non-null JSON result goes
        // through the same parsing as a normal payload.
        TLog.d("NBUpdate 302", "result " + params);
        JSONObject jsonData = FuncUtils.parseUrlData(params);
        if (jsonData != null){
          resolveRetString(jsonData.toString());
          return;
        }
      }
      TLog.d(TAG, "result null");
      callListener(-1, null, false);
    } else {
      TLog.e(TAG, "onHttpResponse:" + result + " result:" + params);
      // Status 0 reaching here means an empty body, so it becomes -1; this way the listener never
      // sees 0 without a package.
      callListener(result == 0 ? -1 : result, null, false);
    }
  }

  /**
   * Absent keys become empty strings through optString, so success is reported even without url or
   * md5; only unparsable JSON reports -1.
   */
  public void resolveRetString(String result) {
    //解析请求结果
    TLog.d(TAG, "resolveRetString " + result);
    try {
      JSONObject jsonObj = new JSONObject(result);

      String sdkType = jsonObj.optString("sdkType");
      String url = jsonObj.optString("url");
      String md5 = jsonObj.optString("pack_md5");
      String verNo = jsonObj.optString("version_no");
      // 以下载地址的md5作为文件名
      String fileName = MD5Util.getMD5(url) + ".zip";

      PackageInfo packageInfo = new PackageInfo();
      packageInfo.fileMD5 = md5;
      packageInfo.versionNo = verNo;
      packageInfo.fileName = fileName;
      packageInfo.downloadUrl = url;
      // urlMD5 is the same digest used in fileName, so the cached file and urlMD5 always match the
      // download address.
      packageInfo.urlMD5 = MD5Util.getMD5(url);

      TLog.d(TAG, "服务器新包 md5 " + md5 + " 版本号 " + verNo + " fileName " + fileName);
      callListener(0, packageInfo, false);

    } catch (Exception e) {
      e.printStackTrace();
      callListener(-1, null, false);
    }
  }

  /**
   * Progress is ignored because this loader only fetches package metadata.
   */
  @Override
  public void onDownloadProgress(long progress, long total) {

  }
}
