/*
 * Wraps NBBaseContainer in a Fragment. The startup info travels in the arguments bundle, and the
 * container becomes the fragment's view. The fragment's start and stop resume and pause the
 * engine, while the container's own attach and detach create and destroy it.
 */
package com.tencent.up.nb.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.up.nb.core.utils.TLog;

public class NBBaseFragment extends Fragment {


    private static final String KEY_STARTUP_INFO = "startupInfo";

    private static final String TAG = "NBBaseFragment";
    /**
     * This empty default is kept when no arguments were set, for example when the no-arg
     * constructor is used directly.
     */
    private NBStartupInfo startupInfo = new NBStartupInfo();
    public NBCoreListener coreListener = null;

    private NBBaseContainer mContainer;

    public static NBBaseFragment newInstance(NBStartupInfo startupInfo){

        Bundle args = new Bundle();
        args.putParcelable(KEY_STARTUP_INFO, startupInfo);

        NBBaseFragment fragment = new NBBaseFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // 解析参数
        Bundle arguments = getArguments();
        if (arguments != null) {
            startupInfo = arguments.getParcelable(KEY_STARTUP_INFO);
        }

        // Only logs the 1001 case; the container reports it to the monitor when it attaches.
        if (TextUtils.isEmpty(startupInfo.downloadUrl) && !TextUtils.isEmpty(startupInfo.webUrl)) {
            TLog.e(TAG, "goBackUrl: errorCode = 1001");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = NBBaseContainer.newInstance(getContext(), startupInfo);
        // coreListener is copied when the view is created, so it must be set on the fragment
        // before then to reach the container.
        mContainer.coreListener = coreListener;
        return mContainer;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The engine is null before the container initialises it and after detach, and these calls
        // are skipped in those cases.
        if (mContainer != null && mContainer.mHippyEngine != null) {
            mContainer.mHippyEngine.onEngineResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mContainer != null && mContainer.mHippyEngine != null) {
            // Only pauses the engine; onStart resumes it. It is destroyed when the container detaches.
            mContainer.mHippyEngine.onEnginePause();
        }
    }

    public boolean onBackPressed() {
        return mContainer != null && mContainer.onBackPressed();
    }

    /**
     * Returns null until the view exists and its engine has been created.
     */
    public HippyEngine getHippyEngine() {
        return mContainer != null ? mContainer.mHippyEngine : null;
    }

}
