/*
 * Shows a full-screen black dialog with one stacked page per image URL, a row of position dots at
 * the bottom and a hidden save button at the bottom end. setImagesAndShow creates pages and dots
 * in parallel and loads each image through the ImageService. showPage then leaves only the current
 * page visible and restyles the dots. Flings and taps on the page area drive showPage and dismiss.
 * The dot setters replace the shared focus and normal drawables and sizes that updateDots reads.
 */
package com.tencent.grobot.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.IImageLoadCallback;
import com.tencent.grobot.image.ImageService;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image browser opened by the page's showImageBrowser: one image at a time, a fling
 * moves to the next or previous one, a tap closes it, dots show the position and an optional
 * button saves the shown image to the gallery. Sizes given by the page are in dp.
 */
public class PhotoBrowsingDialog extends Dialog {
    private static final String TAG = "PhotoBrowsingDialog";

    private final FrameLayout pages;
    /**
     * dots and photos get one child per URL in the same order, so dot i always stands for photo i.
     */
    final LinearLayout dots;
    private final ImageView saveButton;
    final List<ImageView> photos = new ArrayList<>();
    /**
     * Index of the visible page. Only showPage assigns it, and only with an in-range value.
     */
    int current;

    private Drawable focusDot;
    private Drawable normalDot;
    /**
     * Sizes and gap are in dp and converted on every updateDots, so the defaults draw 6 dp dots
     * spaced 6 dp apart.
     */
    private int focusSize = 6;
    private int unFocusSize = 6;
    private int dotSpace = 6;

    public PhotoBrowsingDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        pages = new FrameLayout(context);
        root.addView(pages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams dotsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dotsParams.bottomMargin = dp(24);
        root.addView(dots, dotsParams);
        saveButton = new ImageView(context);
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(v -> saveCurrent());
        FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.BOTTOM | Gravity.END);
        saveParams.setMargins(0, 0, dp(16), dp(16));
        root.addView(saveButton, saveParams);
        setContentView(root);

        // The default dots are plain ovals, white for the current page and gray for the rest,
        // until setDotImageColor or setDotImage replaces them.
        focusDot = oval(Color.WHITE);
        normalDot = oval(Color.GRAY);
        final GestureDetector gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down claims the gesture. Otherwise the touch listener would
                // return false for ACTION_DOWN, the page area would get no further events, and
                // neither tap nor fling would fire.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                dismiss();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling (negative velocityX) goes to the next image and a rightward one
                // to the previous. At the ends, showPage ignores the index: flinging left on the
                // last of 3 images asks for index 3 and nothing changes.
                showPage(velocityX < 0 ? current + 1 : current - 1);
                return true;
            }
        });
        pages.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
    }

    private ImageService images() {
        return (ImageService) GRobotManager.getInstance().getServices("ImageService");
    }

    public void setImagesAndShow(ArrayList<String> urls, int startIndex) {
        for (String url : urls) {
            ImageView photo = new ImageView(getContext());
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pages.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            photos.add(photo);
            // The image is loaded straight into its page view, so saveCurrent finds a drawable
            // there only after this load completes.
            images().load(getContext(), url, null, null, 0, photo, null);
            // Each dot starts empty. updateDots, reached through showPage below, gives it its
            // drawable and size.
            dots.addView(new ImageView(getContext()));
        }
        // A start index past the end falls back to the first image: startIndex 5 with 3 URLs shows
        // image 0.
        showPage(startIndex < urls.size() ? startIndex : 0);
        show();
    }

    void showPage(int index) {
        // Out-of-range indexes are ignored rather than clamped, and this is what stops a fling at
        // the first or last image.
        if (index < 0 || index >= photos.size()) {
            return;
        }
        current = index;
        for (int i = 0; i < photos.size(); i++) {
            // All pages sit in the same FrameLayout, so setting the others to GONE is what makes
            // one page show.
            photos.get(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
        }
        updateDots();
    }

    private void updateDots() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ImageView dot = (ImageView) dots.getChildAt(i);
            // Each dot gets fresh layout params because its size depends on whether it is current.
            // With focusSize 8 and unFocusSize 6, the current dot is dp(8) square and the rest are
            // dp(6).
            int size = dp(i == current ? focusSize : unFocusSize);
            dot.setImageDrawable(i == current ? focusDot : normalDot);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // The gap goes before every dot but the first, so n dots have n-1 gaps of dotSpace dp.
            params.leftMargin = i == 0 ? 0 : dp(dotSpace);
            dot.setLayoutParams(params);
        }
    }

    public void setSaveBntImage(String url) {
        // The button stays hidden until an image is supplied for it. Tapping it then runs
        // saveCurrent.
        saveButton.setVisibility(View.VISIBLE);
        images().load(getContext(), url, null, null, 0, saveButton, null);
    }

    /** Colors as "#RRGGBB" or "#AARRGGBB". */
    public void setDotImageColor(String currentColor, String color) {
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, and the
        // exception reaches the caller.
        focusDot = oval(Color.parseColor(currentColor));
        normalDot = oval(Color.parseColor(color));
        updateDots();
    }

    /** The dots as images: the current one focusSize wide and high, the others unFocusSize. */
    public void setDotImage(String currentImage, String image, int focusSize, int unFocusSize, int dotSpace) {
        // No updateDots here, so the new sizes show only when one of the two loads below delivers
        // its drawable.
        this.focusSize = focusSize;
        this.unFocusSize = unFocusSize;
        this.dotSpace = dotSpace;
        // No target view is passed, so the drawable arrives through onResourceReady, which swaps
        // it in and restyles every dot. The two loads finish independently and in either order.
        images().load(getContext(), currentImage, null, null, 0, null, new IImageLoadCallback() {
            @Override
            public void onResourceReady(Drawable resource) {
                focusDot = resource;
                updateDots();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
        images().load(getContext(), image, null, null, 0, null, new IImageLoadCallback() {
            @Override
            public void onResourceReady(Drawable resource) {
                normalDot = resource;
                updateDots();
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
            }
        });
    }

    private static GradientDrawable oval(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    private void saveCurrent() {
        // Only a BitmapDrawable can be saved. A page still loading, or holding another kind of
        // drawable, is only logged.
        Drawable shown = photos.isEmpty() ? null : photos.get(current).getDrawable();
        if (!(shown instanceof BitmapDrawable)) {
            TLog.w(TAG, "nothing loaded to save");
            return;
        }
        // Writes the bitmap into the shared gallery, titled grobot_ followed by the current time
        // in milliseconds. The returned content URI, or null if the insert failed, is only logged.
        String uri = MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
                ((BitmapDrawable) shown).getBitmap(), "grobot_" + System.currentTimeMillis(), null);
        TLog.i(TAG, "saved image: " + uri);
    }

    private int dp(int value) {
        return ViewUtils.dip2px(getContext(), value);
    }
}
