package com.tencent.grobot.biz.xy;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.common.Debug;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;

/**
 * The assistant the game opens with showNativeView(String) and preloads with init(config).
 */
public final class XYBusiness extends XYBaseBusiness<XYSession> {
    private static final String TAG = "XYBusiness";

    public static XYSession show(String request) {
        XYSession ses = XYSession.parse(request);
        if (ses == null) {
            TLog.e(TAG, "show, bad request");
            return null;
        }
        return open(new XYBusiness(ses), TYPE_BUSINESS_SHOW) ? ses : null;
    }

    public static void preload(String config) {
        XYSession ses = XYSession.parse(config);
        if (ses == null) {
            TLog.e(TAG, "preload, bad config");
            return;
        }
        open(new XYBusiness(ses), TYPE_BUSINESS_PRELOAD);
    }

    /**
     * Makes the business's session the current one and asks for its pack (v2, then v1, then the
     * local pack); a show jumps to the page when the pack is there.
     */
    public static boolean open(XYBaseBusiness<?> business, int type) {
        Context ctx = AppContexts.host();
        if (ctx == null) {
            TLog.e(TAG, "open no context");
            return false;
        }
        XYBaseSession ses = business.session();
        // The debug switches set on the device win over the request.
        ses.debugNB(Debug.isNBDebug());
        ses.isNewActivity(ses.isNewActivity() || Debug.isNewActivityDebug());
        Sessions.put("current_session", ses);
        // Bundles preset by NBPreloader in the preload folder.
        initNBCore(ctx, ses, ses.moduleName(), true, Files.getInnerFilesDir("grobot" + File.separator + "preload"));
        business.businessType = type;
        business.v2Loader = new PackLoaderV2(ses.gameId(), ses.openid(), ses.debug() == 1);
        business.v2Loader.listener(business);
        business.v1Loader = new PackLoaderV1(ses.gameId(), ses.openid(), ses.debug() == 1);
        business.v1Loader.listener(business);
        business.loadExistPack();
        business.request();
        return true;
    }

    public static void onSpeechToText(String text, int isFinal) {
        VoiceService service = (VoiceService) GRobotManager.getInstance().getServices("VoiceService");
        if (service != null) {
            service.onSpeechToText(isFinal, text);
        }
    }

    /** The current session's page is on the screen: over the game, or in a CoreActivity still open. */
    public static boolean isShowing() {
        Session cur = Sessions.get("current_session");
        if (!(cur instanceof XYBaseSession)) {
            return false;
        }
        if (cur.isNewActivity()) {
            Context core = AppContexts.get(AppContexts.TYPE_CORE);
            return core instanceof Activity && !((Activity) core).isFinishing();
        }
        Context host = AppContexts.hostActivity();
        if (!(host instanceof Activity)) {
            return false;
        }
        View decor = ((Activity) host).getWindow().getDecorView();
        return decor.findViewWithTag(TAG_FG) != null || decor.findViewWithTag("TAG_FALLBACK_WEBVIEW") != null;
    }

    public XYBusiness(XYSession session) {
        super(session);
    }

    /** The pack NBPreloader downloaded for this module. */
    @Override
    protected String[] loadDefaultPack() {
        Context context = AppContexts.host();
        if (context == null) {
            return new String[]{"", ""};
        }
        SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        return new String[]{sp.getString("default_url_module_" + session.moduleId(), ""),
                sp.getString("default_md5_module_" + session.moduleId(), "")};
    }
}
