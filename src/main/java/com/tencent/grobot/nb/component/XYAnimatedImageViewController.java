package com.tencent.grobot.nb.component;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.grobot.api.system.Threads;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewController;
import com.tencent.up.nb.core.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

@HippyController(name = "XYAnimatedImageView")
public class XYAnimatedImageViewController extends HippyViewController<XYAnimatedImageView> {

    @Override
    protected XYAnimatedImageView createViewImpl(Context context) {
        return new XYAnimatedImageView(context);
    }

    @Override
    public void dispatchFunction(XYAnimatedImageView view, String functionName, HippyArray dispatchFunctionsInfo) {

        // A null function name throws NullPointerException here, before the call reaches the base
        // controller.
        Objects.requireNonNull(functionName);
        super.dispatchFunction(view, functionName, dispatchFunctionsInfo);
    }


    @HippyControllerProps(name = "images", defaultType = HippyControllerProps.STRING, defaultString = "")
    public void setImageUrls(XYAnimatedImageView view, String imagesJson) {

        try {
            JSONObject jsonObject = new JSONObject(imagesJson);
            // optString returns "" when the key is absent, so a missing list takes the else branch
            // and leaves the view's URLs unchanged.
            String imagesListString = jsonObject.optString("images");
            if (imagesListString != null && !TextUtils.isEmpty(imagesListString)) {
                // Drops the first character and the last two characters of the value, then splits
                // the rest on commas.
                String imagesArrayString = imagesListString.substring(1, imagesListString.length() - 2);
                String[] imagesListArray = imagesArrayString.split(",");
                if (imagesListArray == null || imagesListArray.length == 0) {
                    return;
                }
                ArrayList<String> imageUrls = new ArrayList<>();
                for (int i = 0; i < imagesListArray.length; i++) {
                    String url = getLocalBitmapPath(imagesListArray[i]);
                    url = url.replace("\"", "");
                    url = url.replace("\\", "");
                    url = "file://" + url;
                    imageUrls.add(url);
                }
                view.setImageUrls(imageUrls);
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static String getLocalBitmapPath(String name) {
        return FileUtil.getLocalNBPackagePath() + File.separator + name;
    }

    @HippyControllerProps(name = "duration", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setDuration(XYAnimatedImageView view, double duration) {
        view.setDuration(duration);
    }

    @HippyControllerProps(name = "repeatCount", defaultType = HippyControllerProps.NUMBER, defaultNumber = 0)
    public void setRepeatCount(XYAnimatedImageView view, int repeatCount) {
        view.setRepeatCount(repeatCount);
    }

    @HippyControllerProps(name = "animating", defaultType = HippyControllerProps.BOOLEAN, defaultBoolean = false)
    public void setAnimating(XYAnimatedImageView view, boolean animating) {

        // Posted so that startImageAnimation runs on the main thread, the same thread as
        // imageRunnable and the attach and detach callbacks.
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                view.startImageAnimation(animating);
            }
        });
    }
}
