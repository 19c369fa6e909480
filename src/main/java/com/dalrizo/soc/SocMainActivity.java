/*
 * Launches the game activity. Before the base class is created, it reads a version file and a
 * config file from assets and uses them to set up the CrashSight crash reporter. It also makes the
 * window full screen and forwards fold-state changes to Unity. After base creation it installs a
 * window-insets listener that stores the notch-safe rectangle in the static safeRect, which the
 * static getTGPAHeightWeight later reads. onStart and onStop keep the fold manager tied to this
 * activity's visible lifetime.
 */
package com.dalrizo.soc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.RoundedCorner;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.belmeno.mgpa.foldscreen.FoldScreenManager;
import com.belmeno.mgpa.foldscreen.OnFoldChangeListener;
import com.tencent.kgvmp.notch.NotchManager;
import com.tencent.unity.push.TPNSHelper;
import com.unity3d.player.UnityPlayer;
import com.uqm.crashsight.core.api.CrashSightPlatform;
import com.uqm.crashsight.core.api.crash.UQMCrash;
import com.uqm.crashsight.core.tools.NDKHelper;
import com.uqm.crashsight.core.tools.UQMLog;
import com.uqm.crashsight.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocMainActivity extends GCloudActivity {
    /**
     * Written by the insets listener in onCreate only when notch support is detected, and read by
     * the static getTGPAHeightWeight. It stays null until then and, being static, is shared by
     * every instance of the activity.
     */
    static Rect safeRect;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        final Context appCtx = getApplicationContext();
        // CrashSight: read the client version and the SDK config, then initialize the SDK.
        String dataDirectory = appCtx.getFilesDir().getAbsolutePath();// /data/data/<package_name>/files/
        Log.e("SocMainActivity", ">>>>>> read client_version from "+dataDirectory);
        File txtFile = new File(dataDirectory, "client_version.txt");
        // Stays empty when the version file is missing, unreadable or empty, which lets the config
        // file's third line supply the version instead.
        String revision = "";
        if (txtFile.exists())
        {
            Log.e("SocMainActivity", ">>>>>> read client_version.txt");
            // Read the file content line by line
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new java.io.FileReader(txtFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // An I/O error is only printed; any lines read before the failure are still used
                // below.
                e.printStackTrace();
            }
            if (lines.size()>0)
            {
                // Only the first line is taken as the version; any later lines are ignored.
                revision = lines.get(0);
                Log.e("SocMainActivity", ">>>>>> read version "+revision+" from client_version.txt");
            }

        }
        // Read the content of a txt file from the assets directory line by line
        String fileName = "android_crash_sight_config.txt";
        List<String> lines = FileReader.readTextFileFromAssets(appCtx, fileName);

        // The config must hold at least the upload URL on line one and the app ID on line two.
        // With fewer lines CrashSight is never initialized, but the rest of onCreate still runs.
        if (lines.size()<2)
        {
            Log.e("SocMainActivity", ">>>>>> read "+fileName+" failed, skip init CrashSight!!");
        }else{
            String uploadUrl = lines.get(0);
            String appID = lines.get(1);
            String appVersion = "";
            // The version file wins over the config. With revision 12345 and config line three
            // 1.0, appVersion is 12345. With an empty revision it becomes 1.0. With an empty
            // revision and only two config lines it stays empty, and init then logs an error
            // instead of setting a version.
            if (lines.size()>2 && revision.isEmpty()) appVersion = lines.get(2);
            else appVersion = revision;
            Log.d("SocMainActivity", ">>>>>> read "+fileName+": uploadUrl:"+uploadUrl+" appId:"+appID+" appVersion:"+appVersion);

            // Debug mode is always off when called from here.
            init(uploadUrl ,appID , appVersion,  false);
        }

        // Runs before super.onCreate because requestWindowFeature inside it throws once the window
        // content has been set.
        setFullScreen();
        // Sends the current fold status once at startup so Unity has a value before any change
        // event. The listener registered below sends later changes to the same GameObject and
        // method, with the status as a decimal string.
        if(FoldScreenManager.getInstance().isFoldDevice()){
            final String methodName = "OnFoldChange";
            UnityPlayer.UnitySendMessage("PlatformListener", methodName, Integer.toString(FoldScreenManager.getInstance().getFoldStatus()));
        }
        // Register the fold screen listener to respond to events of fold screen
        FoldScreenManager.getInstance().registerFoldChangeListener(new OnFoldChangeListener() {
            @Override
            public void onFoldChange(int foldStatus) {
                final String methodName = "OnFoldChange";
                UnityPlayer.UnitySendMessage("PlatformListener", methodName, Integer.toString(foldStatus));
            }
        });
        // Passing null means the base class never receives saved instance state, even when the
        // activity is recreated.
        super.onCreate(null);
        NotchManager.getInstance().createNotchSupport(appCtx);

        final View content = getWindow().getDecorView().findViewById(android.R.id.content);
        // The listener runs each time the root view receives insets, so safeRect can be replaced
        // after the first dispatch.
        content.getRootView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Context appCtx = getApplicationContext();
                if (NotchManager.getInstance().hasNotchSupport(appCtx,insets))  {
                    NotchManager.getInstance().getNotchSize(appCtx,insets);

                    safeRect = NotchManager.getInstance().getSafeDisplay(appCtx,insets);
                }

                Log.i("SocMainActivity", "notchInfo: "+ NotchManager.getInstance().getNotchInfo());

                Log.i("SocMainActivity", "RoundedCorner: ");

                //Android 12 or more
                final int sdkInt = Build.VERSION.SDK_INT;
                final int minSdk = Build.VERSION_CODES.S;
                // Rounded-corner data exists only from Android 12 (API 31); on older releases only
                // the notch info is logged.
                if (sdkInt >= minSdk) {

                    RoundedCorner lT = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
                    RoundedCorner rT = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
                    RoundedCorner rB = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
                    RoundedCorner lB = insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);

                    // getRoundedCorner returns null for a position that is not rounded, so that
                    // corner's radius is recorded as 0.
                    int lTR = lT == null ? 0 : lT.getRadius();
                    int rTR = rT == null ? 0 : rT.getRadius();
                    int rBR = rB == null ? 0 : rB.getRadius();
                    int lBR = lB == null ? 0 : lB.getRadius();

                    Log.i("SocMainActivity", "RoundedCorner: " +lTR);
                    Log.i("SocMainActivity", "RoundedCorner: " +rTR);
                    Log.i("SocMainActivity", "RoundedCorner: " +lBR);
                    Log.i("SocMainActivity", "RoundedCorner: " +rBR);

                }

                // The insets are returned as received, not consumed.
                return insets;
            }
        });

    }
    public static int getFoldScreenState(){
        return FoldScreenManager.getInstance().getFoldStatus();
    }

    /**
     * Returns the safe area as "height,width" in pixels, so a rect 1080 high and 2340 wide gives
     * "1080,2340". Returns null until the insets listener has found notch support.
     */
    public static String getTGPAHeightWeight(){
        if(safeRect==null)
        {
            Log.i("SocMainActivity", "getTGPAHeightWeight:  safeRect is null");
            return null;
        }
        else
            return safeRect.height()+","+safeRect.width();
    }

    /***
     * Initialize CrashSight SDK
     @param serverUrl Upload url, not set when null
     @param appId CrashSight application ID
     @param appVersion Version, not set when null or empty
     @param debug debug mod
     */
    public void init(String serverUrl,String appId,String appVersion,boolean debug ){
        if(serverUrl!=null){
            CrashReport.setServerUrl(serverUrl);
        }
        // The SDK is set up against the activity that CrashSightPlatform reports, which need not
        // be this one. If it reports none, nothing is initialized.
        final Context ctx = CrashSightPlatform.getActivity();
        if(ctx!=null) {
            // The native library must load first. If it fails, no crash callback is registered and
            // initCrashReport is never called.
            if(NDKHelper.loadSO()){
                UQMLog.e("CrashSightCore.so is loaded successfully");
                CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(ctx);
                // These callbacks run while a crash is being handled. Each wraps its work in
                // try/catch, so a failure while gathering attachments is only logged and a result
                // is still returned instead of throwing out of crash handling.
                userStrategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

                    public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                        // Starts from the parent's map, creating an empty one when it is null. The
                        // extmsg entry is added only when the attachment message is non-empty.
                        Map<String, String> map = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                        if(map == null) map = new HashMap<String, String>();

                        try {
                            String msg = UQMCrash.attachmentMessageForException(crashType);
                            if(msg.length() > 0){
                                UQMLog.d("CrashSight extra message report ok, message : " + msg);
                                map.put("extmsg", msg);
                            }else{
                                UQMLog.d("CrashSight extra message is empty");
                            }
                        } catch (Exception e) {
                            UQMLog.e("onCrashHandleStart extra message report error, message : " + e.getMessage());
                        }

                        return map;
                    }
                    public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                        try {
                            // A binary attachment is returned only when it is non-empty; both null
                            // and empty arrays end as a null return.
                            byte[] bytes = UQMCrash.attachmentForException(crashType);
                            if(bytes != null && bytes.length > 0){
                                UQMLog.d("CrashSight extraBinaryMessage data report ok");
                                return bytes;
                            }else{
                                UQMLog.d("CrashSight extraBinaryMessage data is empty");
                            }
                        } catch (Exception e) {
                            UQMLog.e("onCrashHandleStart2GetExtraData exception, message : " + e.getMessage());
                        }

                        return null;
                    }

                    public synchronized String onCrashHandleStart2GetLogPath(int crashType, String errorType, String errorMessage, String errorStack) {
                        try {
                            // Likewise, a log path is returned only when non-null and non-empty;
                            // otherwise the method returns null.
                            String logOutput = UQMCrash.attachmentLogPathForException(crashType);
                            if(logOutput != null && logOutput.length() > 0){
                                UQMLog.d("[attach] CrashSight get log path report ok");
                                return logOutput;
                            }else{
                                UQMLog.d("[attach] CrashSight get log path is empty");
                            }

                        } catch (Exception e) {
                            UQMLog.e("[attach] onCrashHandleStart2GetLogPath exception, message : %s", e.getMessage());
                        }
                        return null;
                    }
                });
                // The version is applied after initCrashReport; a null or empty version is only
                // logged.
                CrashReport.initCrashReport(ctx, appId, debug, userStrategy);
                if(appVersion!=null && appVersion.length()!=0){
                    CrashReport.setAppVersion(appVersion);
                } else
                {
                    Log.e("SocMainActivity", ">>>>>> CrashSight: appVersion is null or empty!");
                }
            }else{
                UQMLog.e("CrashSightCore.so is loaded failed");
            }

        }else{
            UQMLog.e("CrashSight platform get activity failed.");
        }
    }

    /**
     * Hides the status and navigation bars in sticky immersive mode, so a swipe shows them only
     * briefly. It also lets the layout extend into display cutouts on the short edges.
     */
    private void setFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题行
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                         | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                         | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        final WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(attributes);
    }


    @Override
    public void onStart(){
        super.onStart();
        // Forwarded after the base call so the fold manager follows this activity while it is
        // started; onStop mirrors this.
        FoldScreenManager.getInstance().onActivityStart(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        FoldScreenManager.getInstance().onActivityStop(this);
    }

    @Override
    public void HandleInitializedIntent(final Intent intent) {
        // Passes each intent handed to this hook, together with this activity, to TPNSHelper's
        // AnalyzeMessage.
        TPNSHelper.shareInstance().AnalyzeMessage(this, intent);
    }
}
