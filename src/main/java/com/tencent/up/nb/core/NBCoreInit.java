package com.tencent.up.nb.core;

import android.content.Context;

import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.LogInterface;

import java.util.List;

public class NBCoreInit {

    /**
     * @param nbPath         folder the JS bundles are downloaded and unpacked into
     * @param packageType    2: preset bundles on the sd card (packageSDDir), else in the assets
     * @param hippyPackages  the app's providers, handed to every engine
     * @param prefix         prefix of the log tags
     */
    public static void initSDK(Context context, String nbPath, String defaultModuleId, boolean debug, int packageType,
                               String packageSDDir, List<HippyAPIProvider> hippyPackages, String prefix, LogInterface logInterface) {
        GlobalUtil.getInstance().init(debug, defaultModuleId, packageType, packageSDDir, hippyPackages);
        GlobalUtil.getInstance().setLogInterface(prefix, logInterface);
        ResManager.getInstance().init(context.getApplicationContext(), ResManager.TYPE_JSBUNDLE, nbPath);
    }
}
