/*
 * Runs a bot session inside a host FragmentActivity. onCreate reads a Session parcel from the
 * launch intent built by getOpenIntent and turns it into a SessionBusiness that shows the UI. It
 * also sets up a full-screen window and locks orientation to the session's landscape or portrait
 * mode. While the activity lives, the business is registered with LifeCycle, which onResume and
 * onPause forward to, and a receiver listens for the internal close action sent through
 * getCloseIntent. onDestroy undoes these registrations, but only when a business was created.
 */
package com.tencent.grobot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.proxy.ActivityProxyBase;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.LifeCycle;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.PatchUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.up.nb.core.utils.TLog;

import java.lang.ref.WeakReference;

public class CoreActivityImpl extends ActivityProxyBase {
    /**
     * 输入关闭打开参数 用于关闭打开的识别 必填
     */
    private static final String ARGS_TYPE = "args_type";
    /**
     * 输入模块 用于关闭对应模块对应的界面
     */
    private static final String ARGS_MODULE = "args_module";

    private static final String TAG = "CoreActivityImpl";

    /**
     * 宿主 activity
     */
    private final FragmentActivity activity;
    /**
     * start activity 生成的广播接收器
     */
    private TerminalBroadcastReceiver terminalBroadcastReceiver;
    /**
     * 生成数据对象
     */
    @Nullable
    private SessionBusiness<?> business = null;


    /**
     * Builds the launch intent for CoreActivity with the Session as a Parcelable extra under
     * ARGS_TYPE, which onCreate reads back. FLAG_ACTIVITY_NO_ANIMATION suppresses the opening
     * transition.
     */
    public static Intent getOpenIntent(Context context, Session session) {
        Intent intent = new Intent(context, CoreActivity.class);
        intent.putExtra(ARGS_TYPE, session);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * 关闭界面
     */
    public static Intent getCloseIntent(Context context, String moduleName) {
        // The intent carries only an action and the module name, so it is meant to be broadcast.
        // TerminalBroadcastReceiver, registered for this same action string, closes the activity
        // whose session moduleName equals the extra.
        Intent intent = new Intent("com.tencent.grobot.internal.action_close");
        intent.putExtra(ARGS_MODULE, moduleName);
        return intent;
    }

    public CoreActivityImpl(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // Must come before getParcelableExtra, because the Session is unmarshalled with the loader
        // set here, taken from PatchUtils, instead of the default one.
        intent.setExtrasClassLoader(PatchUtils.getSafePatchedClassLoader(activity.getBaseContext()));

        Session session = intent.getParcelableExtra(ARGS_TYPE);
        // Without a session no business is created, so business stays null and onDestroy skips its
        // cleanup, since nothing was registered.
        if (session == null) {
            TLog.d(TAG, "onCreate no session.");
            activity.finish();
            return;
        }

        this.business = Sessions.newBusiness(session);

        // 透明状态栏
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 允许内容延伸到刘海区域
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attrs);
        FuncUtils.hideVirtualNavigation(activity);

        // A request of exactly SCREEN_ORIENTATION_LANDSCAPE or PORTRAIT is left as it is. Any
        // other value, for example UNSPECIFIED, is replaced by the matching sensor variant, which
        // still follows the device between the two directions of that orientation.
        if (session.isLandscape()) {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setOritation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setOritation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }

        // finish() does not end this method, so when show returns false the receiver and
        // registrations below still happen. onDestroy undoes them because business is non-null.
        if (!business.show(activity)) {
            activity.finish();
        }

        viewInitOnCreated();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tencent.grobot.internal.action_close");
        terminalBroadcastReceiver = new TerminalBroadcastReceiver(this);
        // Not exported: only this app's own close broadcast reaches the receiver.
        ContextCompat.registerReceiver(activity, terminalBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Removed again in onDestroy.
        AppContexts.put(AppContexts.TYPE_CORE, activity);
        // Paired with LifeCycle.remove in onDestroy, which runs whenever business was set here.
        LifeCycle.put(business);
    }

    @Override
    public void onResume() {
        FuncUtils.hideSoftkeyboard();
        FuncUtils.hideVirtualNavigation(activity);
        LifeCycle.resume(false);
    }

    @Override
    public void onPause() {
        LifeCycle.pause(false);
    }

    @Override
    public void onDestroy() {
        if (null != business) {
            if (null != terminalBroadcastReceiver) {
                activity.unregisterReceiver(terminalBroadcastReceiver);
            }
            AppContexts.delete(AppContexts.TYPE_CORE);

            LifeCycle.remove(business);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true, consuming the back press, only when a business exists and handles it;
        // otherwise false leaves the press to the caller.
        if (business != null && business.onBackPressed(activity)) {
            TLog.d(TAG, "onBackPressed no finish");
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the session's sensor orientation on every configuration change, whatever the
        // change was.
        setOritation(business.session().isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10001 finishes the activity, whatever the resultCode; all other
        // results are ignored.
        if (requestCode == 10001) {
            activity.finish();
        }
    }

    private void setOritation(int oritation) {
        activity.setRequestedOrientation(oritation);//设置屏幕的旋转方向
    }

    private void viewInitOnCreated() {
        FuncUtils.noFocus(activity);
        FuncUtils.hideVirtualNavigation(activity);
        setActivityFocusHighlight();
        JNIManager.onGRobotShow();
    }

    /**
     * 关闭界面上所有视图的默认焦点高亮
     */
    private void setActivityFocusHighlight() {
        setFocusHighlight(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first. Each ViewGroup disables its own highlight and then recurses
     * into child groups, while leaf children are disabled directly; a plain View passed in is
     * handled by the else branch.
     */
    private void setFocusHighlight(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            viewGroup.setDefaultFocusHighlightEnabled(false);
            for (int index = 0; index < viewGroup.getChildCount(); index ++) {
                View childView = viewGroup.getChildAt(index);
                if (childView instanceof ViewGroup) {
                    setFocusHighlight(childView);
                } else {
                    childView.setDefaultFocusHighlightEnabled(false);
                }
            }
        } else {
            view.setDefaultFocusHighlightEnabled(false);
        }
    }

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private static final class TerminalBroadcastReceiver extends BroadcastReceiver {
        // Held weakly so the registered receiver does not keep this object, and through it the
        // activity, reachable. Once the reference is cleared, onReceive does nothing.
        final WeakReference<CoreActivityImpl> implPtr;

        public TerminalBroadcastReceiver(CoreActivityImpl impl) {
            this.implPtr = new WeakReference<>(impl);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final CoreActivityImpl impl = implPtr.get();
            String action = intent.getAction();
            String moduleName = intent.getStringExtra(ARGS_MODULE);
            if (impl != null && "com.tencent.grobot.internal.action_close".equals(action)) {
                TLog.d(TAG, "receive terminal broadcast, module=" + moduleName);
                if (impl.business == null) {
                    impl.activity.finish();
                    FuncUtils.hideSoftkeyboard();
                    NativeManager.getInstance().releaseKeyBoardListener();
                    GRobotManager.onDestroy();
                    return;
                }
                Session session = impl.business.session();
                // equals returns false for a missing module extra, so such a broadcast leaves this
                // activity open. On a match, the activity closes without a transition and the
                // session is cleaned up.
                if (session.moduleName().equals(moduleName)) {
                    impl.activity.finish();
                    impl.activity.overridePendingTransition(0, 0);
                    SessionBusiness.cleanSession(session);
                }
            }
        }
    }

}
