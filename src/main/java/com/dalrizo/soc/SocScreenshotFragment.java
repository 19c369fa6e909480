/*
 * A fragment with no UI that asks the user for screen-capture consent as soon as its host activity
 * is created, and hands a granted result to SocScreenshotTool. It also forwards pause, resume and
 * destroy to that same singleton so the tool follows the fragment's lifecycle.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.util.Log;

public class SocScreenshotFragment extends Fragment {

    /**
     * Request code that ties the consent result back to this fragment; a result with any other
     * code, or one not RESULT_OK, is ignored.
     */
    public static final int permissionRequestCode = 5050;

    private Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, or this cast throws. It is kept for the system-service
        // lookup in onActivityCreated.
        this.activity = (Activity) context;
    }

    @Override
    public void onPause() {
        super.onPause();
        SocScreenshotTool.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SocScreenshotTool.getInstance().onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SocScreenShot", "SocScreenshotFragment onDestroy");
        SocScreenshotTool.getInstance().onFragmentDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("SocScreenShot", "SocScreenshotFragment onStop");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i("SocScreenShot", "SocScreenshotFragment onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Log.i("SocScreenShot", "SocScreenshotFragment 1");
        // Consent is requested each time onActivityCreated runs, so a recreated fragment asks
        // again.
        if (this.activity != null) {
            Log.i("SocScreenShot", "SocScreenshotFragment 2");
            final MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) this.activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Log.i("SocScreenShot", "SocScreenshotFragment 3");
            if (mediaProjectionManager != null) {
                Log.i("SocScreenShot", "SocScreenshotFragment startActivityForResult");
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), permissionRequestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("SocScreenShot", "SocScreenshotFragment onActivityResult");
        if(requestCode == permissionRequestCode && resultCode == Activity.RESULT_OK) {
            SocScreenshotTool.getInstance().onPermissionGrantedFromFragment(data);
        }
    }
}
