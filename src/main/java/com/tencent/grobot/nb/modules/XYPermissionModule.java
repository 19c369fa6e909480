package com.tencent.grobot.nb.modules;

import android.content.pm.PackageManager;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.voice.VoiceDelegate;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;

/**
 * The record-audio permission for the page's voice input, through VoiceDelegate. A request waits
 * for the host activity's result, which XYExtendPackages hands on to onRequestPermissionsResult.
 */
@HippyNativeModule(name = "XYPermissionModule")
public class XYPermissionModule extends HippyNativeModuleBase {
    private Promise pendingVoiceRequest;

    public XYPermissionModule(HippyEngineContext context) {
        super(context);
    }

    @HippyMethod(name = "checkVoicePermission")
    public void checkVoicePermission(Promise promise) {
        promise.resolve(new VoiceDelegate(AppContexts.hostActivity()).checkVoicePermission());
    }

    /**
     * Resolves true at once when the permission is already granted; otherwise asks the user and
     * resolves with the answer.
     */
    @HippyMethod(name = "requestVoicePermission")
    public void requestVoicePermission(Promise promise) {
        VoiceDelegate delegate = new VoiceDelegate(AppContexts.hostActivity());
        if (delegate.checkVoicePermission()) {
            promise.resolve(true);
            return;
        }
        pendingVoiceRequest = promise;
        delegate.requestVoicePermission();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != VoiceDelegate.REQUEST_VOICE || pendingVoiceRequest == null) {
            return;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        pendingVoiceRequest.resolve(granted);
        pendingVoiceRequest = null;
    }
}
