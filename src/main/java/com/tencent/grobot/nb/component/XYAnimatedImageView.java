/*
 * Image view that flips through a list of image URLs frame by frame on a timer, for a set total
 * duration and a set number of rounds. A java.util.Timer fires every period ms on its own thread
 * and posts imageRunnable to the main thread, where showImage asks the ImageService to load the
 * current URL and then advances playOrder. Playback starts only while the view is attached to a
 * window. Detaching, or finishing the last round, calls stopAnimation, which cancels the timer,
 * resets the counters and drops pending posts. Set URLs, duration and repeat count before
 * startImageAnimation(true), because period is computed when playback starts.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.tencent.grobot.R;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.IImageLoadCallback;
import com.tencent.grobot.image.ImageService;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.up.nb.core.utils.TLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class XYAnimatedImageView extends ImageView implements HippyViewBase {

    private Context context;
    /**
     * playTimer doubles as the running flag: the timer task and imageRunnable do nothing once
     * stopAnimation has set it to null.
     */
    private Timer playTimer = new Timer();
    private int playOrder = 0;
    private ArrayList<String> imageUrls = new ArrayList<>();
    private int repeatCount = 1;
    private int repeatTimes = 0;
    private int playDuration = 1;
    private int period = 50;
    /**
     * Set by the first timer tick; while it is true, further start requests are ignored until
     * stopAnimation clears it.
     */
    private boolean alreadyAnimated = false;
    /**
     * Set by the attach and detach callbacks; both startImageAnimation and every frame check it,
     * so nothing plays while the view is detached.
     */
    private AtomicBoolean attachedToWindow = new AtomicBoolean(false);

    public XYAnimatedImageView(Context context) {
        this(context, null);
    }

    public XYAnimatedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XYAnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        initView();
    }

    private void initView() {
        setScaleType(ScaleType.CENTER_CROP);
        setBackgroundResource(R.drawable.translate);
    }

    public void setImageUrls(ArrayList<String> urls) {
        imageUrls.clear();
        imageUrls.addAll(urls);
    }

    public void setDuration(double duration) {
        // Seconds become whole milliseconds by truncation: 1.5 gives 1500.
        playDuration = (int) (duration * 1000);
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void startImageAnimation(boolean shouldAnimate) {
        TLog.e("animate", "showImage");
        if (imageUrls == null || imageUrls.size() == 0) {
            return;
        }
        if (!attachedToWindow.get()) {
            return;
        }
        if (alreadyAnimated) {
            TLog.e("animate", "showImage return");
            return;
        }
        if (shouldAnimate) {
            if (playTimer != null) {
                stopAnimation();
            }
            playTimer = new Timer();
            // The frame interval is the total duration split over the frames, at least 1 ms: 1500
            // ms over 10 URLs gives 150 ms, and a duration of 0 gives 1 ms.
            period = Math.max(1, playDuration / imageUrls.size());
            // The same period is used as the first delay and as the repeat interval, so the first
            // frame appears one period after the start.
            playTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (playTimer != null) {
                        alreadyAnimated = true;
                        Threads.mainThread().post(imageRunnable);
                    }
                }
            }, period, period);
        } else {
            stopAnimation();
        }
    }

    private void showImage() {
        if (imageUrls == null || imageUrls.size() == 0) {
            stopAnimation();
            return;
        }
        ImageService imageService = (ImageService) GRobotManager.getInstance().getServices("ImageService");
        Drawable placeholder = getContext().getDrawable(R.drawable.translate);
        if (imageService != null) {
            if (playOrder <= (imageUrls.size() - 1)) {
                // The load is asynchronous; the drawable is set in the callback, which may run
                // after playOrder has already moved on.
                imageService.load(getContext(), imageUrls.get(playOrder), null, placeholder, 0, null, new IImageLoadCallback() {
                    @Override
                    public void onResourceReady(Drawable resource) {
                        setImageDrawable(resource);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
            }
        }
        // With 3 URLs, orders run 0, 1, 2, then wrap to 0 and add one to repeatTimes; with
        // repeatCount 2, playback stops after the sixth frame, and a repeatCount of 0 or 1 stops
        // after the first round.
        playOrder++;
        if (playOrder > (imageUrls.size() - 1)) {
            playOrder = 0;
            repeatTimes++;
            if (repeatTimes >= repeatCount) {
                stopAnimation();
            }
        }
    }

    Runnable imageRunnable = new Runnable() {
        @Override
        public void run() {
            TLog.d("animate", "order = " + playOrder);
            if (playTimer != null && attachedToWindow.get()) {
                showImage();
            }
        }
    };

    private void stopAnimation() {
        TLog.e("animate", "stopAnimation");
        if (playTimer != null) {
            playTimer.cancel();
            playTimer = null;
        }
        playOrder = 0;
        repeatTimes = 0;
        // Removes ticks that were posted but have not run yet, so no frame is shown after a stop.
        Threads.mainThread().removeCallbacks(imageRunnable);
        alreadyAnimated = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow.set(true);
        // Attaching starts playback again with the URLs that are currently set.
        startImageAnimation(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attachedToWindow.set(false);
        TLog.e("animate", "onDetachedFromWindow stopAnimation");
        stopAnimation();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return null;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {

    }
}
