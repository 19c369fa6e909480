// Stand-in for the resource-delivery SDK's resource hub: resource ID = a folder or file under the local folder "reshub.local.dir"; load and fetch answer from it.
package com.tencent.rdelivery.reshub.core;

import android.util.Log;

import com.tencent.raft.standard.report.BaseEvent;
import com.tencent.rdelivery.RDelivery;
import com.tencent.rdelivery.listener.AddExperienceListResultListener;
import com.tencent.rdelivery.listener.FullReqResultListener;
import com.tencent.rdelivery.listener.MultiKeysReqResultListener;
import com.tencent.rdelivery.reshub.api.IBatchCallback;
import com.tencent.rdelivery.reshub.api.IRemoteLoadInterceptor;
import com.tencent.rdelivery.reshub.api.IRes;
import com.tencent.rdelivery.reshub.api.IResCallback;
import com.tencent.rdelivery.reshub.api.IResHub;
import com.tencent.rdelivery.reshub.api.IResLoadError;
import com.tencent.rdelivery.reshub.api.IResRefreshListener;
import com.tencent.rdelivery.reshub.api.LocalResStatus;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class LocalResHub implements IResHub {
    private static final String TAG = "ResHub";
    private final ResHubCenter center;
    private final String appId;
    private final String env;

    LocalResHub(ResHubCenter center, String appId, String env) {
        this.center = center;
        this.appId = appId;
        this.env = env;
    }

    /**
     * The folder is read from the system property at each call; when it is unset, every resource
     * counts as absent.
     */
    private File file(String resId) {
        String dir = System.getProperty("reshub.local.dir");
        return dir == null ? null : new File(dir, resId);
    }

    /**
     * validateResFile is ignored: any existing file or folder is returned, with no check of its
     * content.
     */
    @Override public IRes get(String resId, boolean validateResFile) {
        File f = file(resId);
        if (f == null || !f.exists()) {
            log(Log.INFO, "no local res: " + resId);
            return null;
        }
        String path = f.getAbsolutePath();
        return () -> path;
    }

    private void log(int priority, String msg) {
        if (center.logDelegate != null) {
            center.logDelegate.log(priority, TAG, msg, null);
        }
    }

    private static IResLoadError error(int code, String message) {
        return new IResLoadError() {
            @Override public int code() { return code; }
            @Override public Integer subErrorCode() { return null; }
            @Override public String message() { return message; }
        };
    }

    /**
     * No download happens: the callbacks run synchronously on the caller's thread, progress 1 and
     * then completion, with code 404 when the file is absent, and the load is reported even then.
     */
    @Override public void load(String resId, IResCallback callback, boolean validateResFile) {
        IRes res = get(resId, validateResFile);
        if (center.report != null) {
            center.report.report(new BaseEvent("res_load", Collections.singletonMap("res_id", resId)));
        }
        callback.onProgress(1f);
        callback.onComplete(res != null, res, res != null ? error(0, "ok") : error(404, "res not found: " + resId + " (app " + appId + ", env '" + env + "')"));
    }

    /**
     * forceRequestRemoteConfig is ignored, and nothing is requested remotely.
     */
    @Override public void loadLatest(String resId, IResCallback callback, boolean forceRequestRemoteConfig) {
        if (callback != null) {
            load(resId, callback, true);
        }
    }

    @Override public void loadLatest(String resId, IResCallback callback, boolean forceRequestRemoteConfig, boolean validateResFile) { load(resId, callback, validateResFile); }
    @Override public IRes getLatest(String resId, boolean validateResFile) { return get(resId, validateResFile); }
    @Override public IRes getSpecific(String resId, long taskId, boolean validateResFile) { return get(resId, validateResFile); }
    @Override public LocalResStatus getStatus(String resId) { return get(resId, true) != null ? LocalResStatus.LOCAL_LATEST : LocalResStatus.NOT_EXIST; }
    @Override public void loadSpecific(String resId, long taskId, IResCallback callback, boolean validateResFile) { load(resId, callback, validateResFile); }
    @Override public void preloadLatest(String resId, IResCallback callback, boolean validateResFile) { load(resId, callback, validateResFile); }
    @Override public void fetchResConfig(String resId, IResCallback callback) { load(resId, callback, true); }
    @Override public boolean isResFileValid(IRes res) { return new File(res.getLocalPath()).exists(); }
    @Override public IRes getPresetResConfig(String resId) { return get(resId, true); }
    @Override public IRes getFetchedResConfig(String resId) { return get(resId, true); }
    @Override public void setResRefreshListener(IResRefreshListener listener) { }
    @Override public void clearResRefreshListener() { }
    @Override public void setRemoteLoadInterceptor(IRemoteLoadInterceptor interceptor) { }
    @Override public void clearRemoteLoadInterceptor() { }
    @Override public void addUserToExperienceList(String qrCodeContent, String customIDType, String customIDValue, AddExperienceListResultListener listener) { }
    /**
     * The batch loads do nothing and never call their callback.
     */
    @Override public void batchLoad(Set<String> ids, IBatchCallback batchCallback, boolean validateResFile) { }
    @Override public void batchLoadLatest(Set<String> ids, IBatchCallback batchCallback, boolean validateResFile) { }
    @Override public void batchPreloadLatest(Set<String> ids, IBatchCallback batchCallback, boolean validateResFile) { }
    @Override public void batchLoadSpecific(Map<String, Long> resAndTaskIds, IBatchCallback batchCallback, boolean validateResFile) { }
    @Override public boolean cancelDownloading(String resId) { return false; }
    @Override public void deleteRes(String resId) { }
    @Override public void deleteResWithDelayOption(String resId, boolean pendingDeleteResFile) { }
    @Override public void deleteRes(IRes res) { }
    @Override public void deleteSpecificTaskRes(String resId, long taskId) { }
    @Override public void deleteAll() { }
    @Override public long getLastFullRequestServerTime() { return 0; }
    @Override public long getLastRequestServerTime(String key) { return 0; }
    @Override public void requestFullRemoteResConfig(FullReqResultListener listener) { }
    @Override public void setFullResConfigUpdateListener(FullReqResultListener listener) { }
    @Override public void batchFetchResConfigByScene(long sceneId, IBatchCallback batchCallback) { }
    @Override public void batchFetchResConfig(Set<String> ids, IBatchCallback batchCallback) { }
    @Override public void batchLoadByScene(long sceneId, IBatchCallback batchCallback, boolean validateResFile) { }
    @Override public void batchLoadLatestByScene(long sceneId, IBatchCallback batchCallback, boolean validateResFile) { }
    @Override public String getHitSubTaskTags() { return ""; }
    @Override public void requestMultiRemoteResConfig(List<String> keys, MultiKeysReqResultListener listener) { }
    @Override public void reportResDownloaded(String resId, String taskId, int version) { }
    @Override public void reportResLoaded(String resId, String taskId, int version) { }
    @Override public void reportResPulled(String resId, String taskId, int version) { }
    @Override public void updateCustomProperties(String key, String value) { }
    @Override public RDelivery getRDeliveryInstance() { return null; }
}
