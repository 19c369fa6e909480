/*
 * Collects feedback for an activity. It first captures a screenshot into the app's cache folder,
 * then builds an AlertDialog with the screenshot when there is one, a description field and a
 * category choice. On Submit it hands the text and the category name to
 * Logger.ReportFeedbackNative. A failed screenshot still opens the form, just without the image.
 */
package com.tencent.grobot.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.tencent.grobot.Logger;
import com.tencent.grobot.api.common.ApiLog;

import java.io.File;

/**
 * 摇一摇反馈：截图后弹出反馈框，填写描述、选择类别后提交给日志系统
 */
public class FeedbackUtil {

    private static final String TAG = "FeedbackUtil";
    /**
     * Radio ids are position plus one, so "Bug" is id 1. The Submit handler reverses this by
     * subtracting one.
     */
    private static final String[] CATEGORIES = {"Bug", "Suggestion", "Other"};

    public static void ShowFeedbackDialog(Activity activity) {
        // Every call writes the same cache file, so each new screenshot replaces the last one.
        String path = new File(activity.getCacheDir(), "feedback_screenshot.jpg").getAbsolutePath();
        ScreenshotUtil.takeScreenshot(activity, path, new ScreenshotUtil.ScreenshotCallback() {
            @Override
            public void onSuccess(String screenshotPath) {
                showDialog(activity, screenshotPath);
            }

            @Override
            public void onError(String error) {
                ApiLog.w(TAG, "screenshot failed: " + error);
                showDialog(activity, null);
            }
        });
    }

    private static void showDialog(Activity activity, String screenshotPath) {
        // The screenshot callback can arrive after the activity has begun finishing, and showing a
        // dialog on it is then skipped.
        if (activity.isFinishing()) {
            return;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (screenshotPath != null) {
            ImageView screenshot = new ImageView(activity);
            screenshot.setAdjustViewBounds(true);
            screenshot.setImageBitmap(BitmapFactory.decodeFile(screenshotPath));
            // The preview fills the width at a fixed 400 pixels high, and adjustViewBounds keeps
            // the image's aspect inside that box.
            layout.addView(screenshot, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 400));
        }
        EditText description = new EditText(activity);
        description.setHint("Describe the problem");
        layout.addView(description);
        RadioGroup categories = new RadioGroup(activity);
        for (int i = 0; i < CATEGORIES.length; i++) {
            RadioButton button = new RadioButton(activity);
            // Ids start at 1 to stay positive. check(1) then preselects "Bug", so a category is
            // chosen from the start and the lookup on submit finds an entry.
            button.setId(i + 1);
            button.setText(CATEGORIES[i]);
            categories.addView(button);
        }
        categories.check(1);
        layout.addView(categories);

        new AlertDialog.Builder(activity)
                .setTitle("Feedback")
                .setView(layout)
                .setPositiveButton("Submit", (dialog, which) -> {
                    String text = description.getText().toString();
                    if (screenshotPath != null) {
                        // The screenshot travels as its local path, appended to the description as
                        // a second line.
                        text += "\nscreenshot: " + screenshotPath;
                    }
                    Logger.ReportFeedbackNative(text, CATEGORIES[categories.getCheckedRadioButtonId() - 1]);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
