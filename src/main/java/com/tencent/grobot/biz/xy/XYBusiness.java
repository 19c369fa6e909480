package com.tencent.grobot.biz.xy;

import android.content.Context;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.biz.Sessions;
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
    /** The business last opened, whose page isShowing reports on. */
    private static volatile XYBaseBusiness<?> current;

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
        Sessions.put("current_session", ses);
        initNBCore(ctx, ses, ses.moduleName(), ses.debug() == 1,
                Files.getInnerFilesDir("grobot" + File.separator + "preload"));
        business.businessType = type;
        business.v2Loader = new PackLoaderV2(ses.gameId(), ses.openid(), ses.debug() == 1);
        business.v2Loader.listener(business);
        business.v1Loader = new PackLoaderV1(ses.gameId(), ses.openid(), ses.debug() == 1);
        business.v1Loader.listener(business);
        if (type == TYPE_BUSINESS_SHOW) {
            current = business;
        }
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

    /** The page of the last show has been jumped to and not closed since. */
    public static boolean isShowing() {
        XYBaseBusiness<?> business = current;
        return business != null && business.hasJump.get() && !sessionCleaned;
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
        android.content.SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        return new String[]{sp.getString("default_url_module_" + session.moduleId(), ""),
                sp.getString("default_md5_module_" + session.moduleId(), "")};
    }
}
