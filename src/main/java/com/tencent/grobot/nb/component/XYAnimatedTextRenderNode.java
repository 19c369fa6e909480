/*
 * Render node behind an animated Text element that reveals its characters over a set total
 * duration, one after another. Time is kept as an accumulated mAnimationPassedTime plus the
 * current run's start time, so a run can be stopped and resumed later. getAnimationCharOffset,
 * called from the view's draw, turns elapsed time into a count of visible characters. When a run
 * ends and the content has been marked complete, an "xyAnimationDone" event is sent once to the
 * script side. A delayed main-thread post stops the run when its remaining time is up.
 */
package com.tencent.grobot.nb.component;

import android.text.Layout;
import android.view.View;

import com.tencent.grobot.api.system.Threads;
import com.tencent.mtt.hippy.uimanager.ControllerManager;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.renderer.component.Component;
import com.tencent.renderer.node.TextRenderNode;

import java.util.HashMap;
import java.util.Map;

public class XYAnimatedTextRenderNode extends TextRenderNode {

    private long mTotalDurationMillis = 0;

    private long mStartTimeMillis = 0;

    private long mAnimationPassedTime = 0;

    private boolean mIsAnimating = false;
    private boolean mContentComplete = false;

    /**
     * The number of characters already visible when the current run began; new text is revealed
     * from this count, not from zero.
     */
    private int mLastVisibleCharsWhenAnimationStart = 0;

    private int mCurVisibleChars = 0;
    /**
     * Makes the done event one-shot; nothing in this class clears it again.
     */
    private boolean callbackTriggered = false;

    public XYAnimatedTextRenderNode(int id, int rootId, Map<String, Object> props, String className, ControllerManager controllerManager, boolean lazy) {
        super(id, rootId, props, className, controllerManager, lazy);
    }

    public XYAnimatedTextRenderNode(int id, int rootId, String className, ControllerManager controllerManager) {
        super(id, rootId, className, controllerManager);
    }

    public void setTotalDurationMillis(long duration) {
        if (mIsAnimating) {
            // This stop only keeps the time so far, so it sends no done event: the real end does, or
            // batchComplete when the new duration has already passed.
            boolean contentComplete = mContentComplete;
            mContentComplete = false;
            stopAnimation();
            mContentComplete = contentComplete;
        }
        mTotalDurationMillis = duration;
        // Restarts only if time is left: with 800 ms passed and a new duration of 2000, the rest
        // plays over 1200 ms, while a new duration of 500 stops instead.
        if (mAnimationPassedTime < mTotalDurationMillis) {
            startAnimation();
        } else {
            stopAnimation();
        }
        notifyViewUpdate();
    }

    private synchronized void triggerCompleteCallbackIfPossible() {
        // Sends only when the content is complete and the event has not gone out yet.
        if (!needCallback()) {
            return;
        }
        View view = getHostView();
        if (view != null) {
            final Map<String, Object> params = new HashMap<>();
            params.put("id", getId());
            HippyViewEvent event = new HippyViewEvent("xyAnimationDone");
            event.send(view, params);
            callbackTriggered = true;
        }
    }

    public void setContentComplete(boolean isComplete) {
        this.mContentComplete = isComplete;
    }

    public void startAnimation() {
        if (mIsAnimating) return;
        if (mTotalDurationMillis <= 0) {
            return;
        }
        if (mAnimationPassedTime >= mTotalDurationMillis) {
            return;
        }
        long startTime = System.currentTimeMillis();
        mStartTimeMillis = startTime;
        mIsAnimating = true;
        notifyViewUpdate();
        long delayTime = mTotalDurationMillis - mAnimationPassedTime;
        // The startTime check turns a timeout left over from an earlier run into a no-op once the
        // animation has been stopped and started again.
        Threads.mainThread().postDelayed(() -> {
            if (mIsAnimating && startTime == mStartTimeMillis) {
                stopAnimation();
            }
        }, delayTime);
    }

    public void stopAnimation() {
        if (!mIsAnimating) return;
        long endTime = System.currentTimeMillis();
        // Adds this run's time, then clamps it to the total, so the remaining-time math in
        // getAnimationCharOffset never goes negative.
        mAnimationPassedTime += endTime - mStartTimeMillis;
        mStartTimeMillis = 0;
        if (mAnimationPassedTime > mTotalDurationMillis) {
            mAnimationPassedTime = mTotalDurationMillis;
        }
        // The next run continues from the count that was shown at this stop.
        mLastVisibleCharsWhenAnimationStart = mCurVisibleChars;
        triggerCompleteCallbackIfPossible();
        mIsAnimating = false;
        notifyViewUpdate();
    }

    public int getAnimationCharOffset() {
        int charCount = 0;
        Component component = getComponent();
        if (component != null) {
            Layout textLayout = component.getTextLayout();
            if (textLayout != null) {
                charCount = textLayout.getText().length();
            }
        }
        if (!mIsAnimating || mTotalDurationMillis <= 0) {
            return charCount;
        }
        if (charCount == 0) {
            stopAnimation();
            return charCount;
        }

        // Progress is measured over the remaining time, not the total: with 1000 of 3000 ms
        // already passed and 500 ms into this run, this gives 500/2000 = 0.25.
        float animationProgress = (float) (System.currentTimeMillis() - mStartTimeMillis) / (mTotalDurationMillis - mAnimationPassedTime);
        animationProgress = Math.min(1, animationProgress);

        // With 20 characters visible at the start of the run and the text now 100 long, 20 + 80 *
        // 0.25 = 40 characters are visible.
        float deltaCount = charCount - mLastVisibleCharsWhenAnimationStart;
        if (deltaCount > 0) {
            int calculateVisibleChars = (int) (mLastVisibleCharsWhenAnimationStart + deltaCount * animationProgress);
            mCurVisibleChars = calculateVisibleChars;
            if (calculateVisibleChars < charCount) {
                return mCurVisibleChars;
            }
        }
        // Reached when there are no new characters or progress has hit the end: all text is shown
        // and the run ends.
        mCurVisibleChars = charCount;
        stopAnimation();
        return charCount;
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    private void notifyViewUpdate() {
        final View textView = getHostView();
        if (textView != null) {
            textView.invalidate();
        }
    }

    public boolean needCallback() {
        return !callbackTriggered && mContentComplete;
    }

    @Override
    public void batchComplete() {
        super.batchComplete();
        // Sends the event when the content is marked complete after the animation has already
        // stopped, as long as a duration was set.
        if (!mIsAnimating && mContentComplete && mTotalDurationMillis > 0) {
            triggerCompleteCallbackIfPossible();
        }
    }
}
