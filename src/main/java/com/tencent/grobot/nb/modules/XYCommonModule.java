/*
 * Exposes native functions to Hippy JavaScript under the module name XYCommonModule: an image
 * browser dialog, closing the page, the current session's login and user data, scene code,
 * keyboard hiding, logging, screen insets and list scroll metrics. Methods that need session data
 * look it up through Sessions under the key "current_session" and answer by resolving the JS
 * Promise with a HippyMap. The constructor registers the instance as NativeManager's keyboard
 * listener. Keyboard changes then come back into onKeyBoardEvent and go out to JS as the
 * NBKeyboardHeightChanged event through the engine's EventDispatcher. The image browser's dialog
 * is built and shown inside a runnable posted to the main thread.
 */
package com.tencent.grobot.nb.modules;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.biz.xy.XYLoginInfo;
import com.tencent.grobot.biz.xy.XYSession;
import com.tencent.grobot.biz.xy.XYUserInfo;
import com.tencent.grobot.common.Debug;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.system.Devices;
import com.tencent.grobot.ui.dialog.PhotoBrowsingDialog;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.mtt.hippy.views.hippylist.HippyListUtils;
import com.tencent.mtt.hippy.views.hippylist.HippyRecyclerViewWrapper;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;

import org.json.JSONObject;

@HippyNativeModule(
        name = "XYCommonModule"
)
public class XYCommonModule extends HippyNativeModuleBase implements KeyBoardListener {
    static final String TAG = "XYCommonModule";
    /**
     * Kept so onKeyBoardEvent and getListScrollInfo can reach the engine's module manager and view
     * lookup after construction.
     */
    private HippyEngineContext hippyContext;

    public XYCommonModule(HippyEngineContext context) {
        super(context);
        this.hippyContext = context;
        // Keyboard events from NativeManager reach onKeyBoardEvent only after this registration.
        NativeManager.getInstance().setKeyBoardListener(this);

    }

    @HippyMethod(name = "showImageBrowser")
    public void showImageBrowser(final HippyMap params) {
        final HippyArray images = params.getArray("images");
        params.getInt("pos");
        // A missing or empty images array returns before anything is posted, so no dialog opens.
        if (null == images || 0 == images.size()) {
            return;
        }
        // The URLs are copied into a plain list before posting, so the runnable works from a Java
        // list rather than the HippyArray.
        final ArrayList<String> imageUrls = new ArrayList<>();
        for (int i = 0; i < images.size(); i++) {
            imageUrls.add(images.getString(i));
        }
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                Session session = Sessions.get("current_session");
                if (session == null) {
                    TLog.d(TAG, "showImageBrowser, no Session");
                    return;
                }
                Context ctx = null;
                // A session shown in its own activity uses the core context; otherwise the dialog
                // attaches to the host app's activity.
                if (session.isNewActivity()) {
                    ctx = AppContexts.get(AppContexts.TYPE_CORE);
                } else {
                    ctx = AppContexts.hostActivity();
                }
                if (ctx == null) {
                    TLog.d(TAG, "showImageBrowser, no ctx");
                    return;
                }
                PhotoBrowsingDialog dialog = new PhotoBrowsingDialog(ctx);
                dialog.setCanceledOnTouchOutside(true);
                // currentIndex arrives as a string; if it is empty or absent the first image is
                // shown, and "2" opens on index 2.
                String currentIndex = params.getString("currentIndex");
                int startShowIndex = 0;
                if (!TextUtils.isEmpty(currentIndex)) {
                    startShowIndex = Integer.valueOf(currentIndex).intValue();
                }
                dialog.setImagesAndShow(imageUrls, startShowIndex);
                String saveButtonImage = params.getString("saveButtonImage");
                if (!TextUtils.isEmpty(saveButtonImage)) {
                    dialog.setSaveBntImage(saveButtonImage);
                }
                String pageImage = params.getString("pageImage");
                String currentPageImage = params.getString("currentPageImage");
                // Image dots are used only when both pageImage and currentPageImage are set.
                // Otherwise colors are used if both color strings are set, and if neither pair is
                // complete the dialog keeps its own dot style.
                if (TextUtils.isEmpty(pageImage) || TextUtils.isEmpty(currentPageImage)) {
                    String pageColor = params.getString("pageColor");
                    String currentPageColor = params.getString("currentPageColor");
                    if (!(TextUtils.isEmpty(pageColor) || TextUtils.isEmpty(currentPageColor))) {
                        dialog.setDotImageColor(currentPageColor, pageColor);
                    }
                } else {
                    dialog.setDotImage(currentPageImage, pageImage, params.getInt("focusSize"),
                            params.getInt("unFocusSize"), params.getInt("dotSpace"));
                }
            }
        });
    }

    @HippyMethod(name = "closeCurrentPage")
    public void closeCurrentPage() {
        // Delegates to the business layer's static close; no session lookup is done here.
        XYBaseBusiness.close();
    }

    @HippyMethod(
            name = "getUserInfo"
    )
    public void getUserInfo(Promise promise) {
        try {
            // Any failure is logged and then rethrown unchanged, so the bridge still sees the
            // error.
            getUserInfoInner(promise);
        } catch (Throwable e) {
            TLog.e(TAG, "getUserInfo error,", e);
            throw e;
        }
    }

    private void getUserInfoInner(Promise promise) {
        HippyMap info = new HippyMap();
        // Without a current XY session, freshly constructed XYLoginInfo and XYUserInfo objects are
        // used, so the map still gets every common key, filled with whatever those constructors
        // leave in the fields.
        XYBaseSession session = session();
        XYLoginInfo loginInfo;
        XYUserInfo userInfo;
        if (session != null) {
            loginInfo = session.loginInfo();
            userInfo = session.userInfo();
        } else {
            loginInfo = new XYLoginInfo();
            userInfo = new XYUserInfo();
        }

        // paramsType carries ticketType, which selects which extra credential fields follow.
        info.pushInt("paramsType", loginInfo.ticketType);
        info.pushString("appId", loginInfo.appId);
        info.pushString("source", loginInfo.source);
        info.pushString("openId", loginInfo.openId);
        info.pushString("serverEnv", loginInfo.serverEnv);
        // Type 3 forwards the stored sig and token as they are, with the timestamp sent as a
        // string.
        if (loginInfo.ticketType == 3) {
            info.pushString("timestamp", String.valueOf(loginInfo.timestamp));
            info.pushString("sig", loginInfo.sig);
            info.pushInt("enc", loginInfo.enc);
            info.pushInt("loginType", loginInfo.loginType);
            info.pushString("token", loginInfo.token);
        } else if (loginInfo.ticketType == 6) {
            // Type 6 builds a fresh signature on each call. The timestamp is the current time in
            // seconds and is written back into loginInfo. Unlike type 3, it is pushed as a long.
            loginInfo.timestamp = System.currentTimeMillis() / 1000;
            info.pushLong("timestamp", loginInfo.timestamp);
            info.pushString("itopGameId", userInfo.msdkGameId);
            info.pushInt("channelId", loginInfo.msdkChannelId);
            // The signed text is a path with query (channel id, game id, fixed os and source,
            // timestamp), followed directly by a JSON body with openid and token, then the sig
            // key. Its MD5 digest is sent as sig.
            String sigString = "/v2/auth/verify_login?channelid=" + loginInfo.msdkChannelId
                    + "&gameid=" + userInfo.msdkGameId + "&os=4&source=0&ts=" + loginInfo.timestamp
                    + "{\"openid\":\"" + loginInfo.openId + "\",\"token\":\"" + loginInfo.msdkToken
                    + "\"}" + loginInfo.msdkSigKey;
            String sig = MD5Util.getMD5(sigString);
            info.pushString("sig", sig);
            info.pushString("token", loginInfo.msdkToken);
        }
        // Types 1 and 2 instead get an initParam JSON string holding accessToken and openId; if
        // building the JSON fails, the error is only printed and initParam is left out.
        if (loginInfo.ticketType == 1 || loginInfo.ticketType == 2) {
            try {
                JSONObject initParam = new JSONObject();
                initParam.put("accessToken", loginInfo.token);
                initParam.put("openId", loginInfo.openId);
                info.pushString("initParam", initParam.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        info.pushString("gameId", userInfo.gameId);
        info.pushString("partitionId", userInfo.partitionId);
        info.pushString("roleId", userInfo.roleId);
        info.pushInt("systemId", userInfo.systemId);
        info.pushInt("platId", userInfo.platId);
        info.pushInt("areaId", userInfo.areaId);
        info.pushInt("regionId", userInfo.regionId);
        info.pushString("gameCode", userInfo.gameCode);
        info.pushString("headUrl", userInfo.hreadUrlStr);
        info.pushString("userName", userInfo.userName);
        info.pushString("question", userInfo.question);
        info.pushString("ext", userInfo.ext);
        info.pushString("scene", userInfo.scene);
        info.pushString("phoneRelease", Devices.systemVersion());
        info.pushString("phoneBrand", Devices.deviceBrand());
        info.pushString("phoneModel", Devices.model());
        // msdkEnv is present only with a session, and greeting only when that session is an
        // XYSession.
        if (session != null) {
            info.pushInt("msdkEnv", session.msdkEnv());
        }
        if (session instanceof XYSession) {
            info.pushString("greeting", ((XYSession) session).greeting());
        }

        // With a null promise the map is still built but nothing is returned.
        if (promise != null) {
            promise.resolve(info);
        }
    }

    @HippyMethod(
            name = "getSceneCode"
    )
    public void getSceneCode(Promise promise) {
        // If there is no session, or the session is not an XYSession, the answer is code 0 and
        // heroId 0; a null promise does nothing.
        if (promise != null) {
            HippyMap result = new HippyMap();
            XYBaseSession session = session();
            if (session instanceof XYSession) {
                XYSession xySession = (XYSession) session;
                result.pushInt("code", xySession.sceneCode());
                result.pushInt("heroId", xySession.heroId());
            } else {
                result.pushInt("code", 0);
                result.pushInt("heroId", 0);
            }

            promise.resolve(result);
        }
    }

    @HippyMethod(
            name = "hideSoftkeyboard"
    )
    public void hideSoftkeyboard() {
        TLog.d(TAG, "enter hideSoftkeyboard");
        FuncUtils.hideSoftkeyboard();
    }

    @HippyMethod(
            name = "log"
    )
    public void log(String msg) {
        // JS log messages go to logcat at error level under the WebLog tag, whatever their
        // content.
        Log.e("WebLog", msg);
    }

    @HippyMethod(
            name = "debug"
    )
    public void debug(String msg) {
        Debug.debug(msg);
    }

    @Override
    public void onKeyBoardEvent(boolean showed, int type, int height) {
        // With no host context the device is treated as not a cloud system.
        Context context = AppContexts.host();
        boolean isCloudSystem = false;
        if (context != null) {
            isCloudSystem = Devices.isRunningOnCloudSystem(context);
        }

        HippyMap dataObj = new HippyMap();
        int heightData = 0;
        // On a cloud system the height is always sent as 0. Elsewhere it is the keyboard height
        // while shown and 0 when hidden: shown with 800 sends 800, hidden sends 0.
        if (!isCloudSystem) {
            heightData = showed ? height : 0;
        }

        dataObj.pushInt("height", heightData);
        dataObj.pushBoolean("showed", showed);
        dataObj.pushInt("type", type);
        EventDispatcher eventCenter = this.hippyContext.getModuleManager().
                                                    getJavaScriptModule(EventDispatcher.class);
        eventCenter.receiveNativeEvent("NBKeyboardHeightChanged", dataObj);
    }

    @HippyMethod(
        name = "getScreenEdgeInsets"
    )
    public void getScreenEdgeInsets(Promise promise) {
        HippyMap map = new HippyMap();
        // Only the top value is measured, from the navigation height; left, right and bottom are
        // fixed at 0, and isNotchScreen is filled from checkHasNavigationBar.
        map.pushBoolean("isNotchScreen", ViewUtils.checkHasNavigationBar());
        map.pushInt("top", ViewUtils.getNavHeight());
        map.pushInt("left", 0);
        map.pushInt("right", 0);
        map.pushInt("bottom", 0);

        // rotation defaults to 0 and is replaced, in degrees, from the display's Surface constant
        // when the host is an Activity; ROTATION_90 gives 90. If reading it fails, the error is
        // printed and the 0 stays.
        map.pushInt("rotation", 0);
        if (AppContexts.host() instanceof Activity) {
            try {
                int rotateValue =
                        ((Activity) (AppContexts.host())).getWindowManager().getDefaultDisplay()
                                .getRotation();
                switch (rotateValue) {
                    case Surface.ROTATION_0:
                        map.pushInt("rotation", 0);
                        break;
                    case Surface.ROTATION_90:
                        map.pushInt("rotation", 90);
                        break;
                    case Surface.ROTATION_180:
                        map.pushInt("rotation", 180);
                        break;
                    case Surface.ROTATION_270:
                        map.pushInt("rotation", 270);
                        break;
                    default:
                        break;
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        promise.resolve(map);
    }

    @HippyMethod(
            name = "getListScrollInfo"
    )
    public void getListScrollInfo(int nodeId, Promise promise) {
        // Each check rejects with its own message and stops: no host activity, a nodeId whose view
        // is not a HippyRecyclerViewWrapper, or a wrapper with no RecyclerView.
        Context context = AppContexts.hostActivity();
        if (context == null) {
            promise.reject("context is null");
            return;
        }
        View view = hippyContext.findViewById(nodeId);
        if (!(view instanceof HippyRecyclerViewWrapper)) {
            promise.reject("nodeId is not list");
            return;
        }
        RecyclerView listView = ((HippyRecyclerViewWrapper) view).getRecyclerView();
        if (listView == null) {
            promise.reject("listview is null");
            return;
        }
        HippyMap map = new HippyMap();
        // The axis follows the list's layout. Offset, total range and visible extent are converted
        // from pixels to dp, so at density 2.0 an offset of 300 px reports 150.
        if (HippyListUtils.isHorizontalLayout(listView)) {
            map.pushDouble("offset", ViewUtils.px2dipByFloat(context, listView.computeHorizontalScrollOffset()));
            map.pushDouble("range", ViewUtils.px2dipByFloat(context, listView.computeHorizontalScrollRange()));
            map.pushDouble("controlSize", ViewUtils.px2dipByFloat(context, listView.computeHorizontalScrollExtent()));
        } else {
            map.pushDouble("offset", ViewUtils.px2dipByFloat(context, listView.computeVerticalScrollOffset()));
            map.pushDouble("range", ViewUtils.px2dipByFloat(context, listView.computeVerticalScrollRange()));
            map.pushDouble("controlSize", ViewUtils.px2dipByFloat(context, listView.computeVerticalScrollExtent()));
        }
        promise.resolve(map);
    }

    /**
     * Yields the current session only when it is an XYBaseSession, otherwise null, so callers
     * treat an absent session and a session of another type the same way.
     */
    private XYBaseSession session() {
        Session session = Sessions.get("current_session");
        return session instanceof XYBaseSession ? (XYBaseSession) session : null;
    }
}
