/*
 * Text view that hides the not-yet-revealed part of its text while the render node's animation
 * runs. After the normal text draw, onDraw asks XYAnimatedTextRenderNode for the visible character
 * count and paints masks in DST_IN mode onto the view's hardware layer. Everything below the
 * current line is cleared, and on the current line a white-to-transparent gradient fades the text
 * out from the next character onward. The view then posts an invalidate to itself, so it keeps
 * redrawing until the node reports that the animation has stopped.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Layout;

import com.tencent.grobot.common.ViewUtils;
import com.tencent.mtt.hippy.uimanager.RenderManager;
import com.tencent.mtt.hippy.views.text.HippyTextView;
import com.tencent.renderer.component.Component;
import com.tencent.renderer.node.RenderNode;

import java.util.Map;

public class XYAnimatedTextView extends HippyTextView {

    private final Rect tmpRect = new Rect();
    /**
     * One runnable is reused, so each frame posts the same object.
     */
    private final Runnable mInvalidateRunnable;
    private Paint fadePaint;
    private Paint solidPaint;
    private float gradientWidth = 0;
    private float lastFontSize = 0;
    private LinearGradient fadeGradient;
    /**
     * Reused each frame to move the gradient to the current character.
     */
    private final Matrix gradientMatrix;

    public XYAnimatedTextView(Context context) {
        super(context);
        mInvalidateRunnable = () -> XYAnimatedTextView.this.invalidate();
        gradientMatrix = new Matrix();
        init();
    }

    private void init() {
        fadePaint = new Paint();
        fadePaint.setAntiAlias(true);
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        // DST_IN keeps the pixels already drawn, scaled by this paint's alpha: opaque white keeps
        // them and transparent erases them.
        fadePaint.setXfermode(porterDuffXfermode);

        solidPaint = new Paint();
        solidPaint.setAntiAlias(true);
        // Fully transparent, so a DST_IN rect drawn with it erases everything it covers.
        solidPaint.setColor(Color.argb(0, 255, 255, 255));
        solidPaint.setXfermode(porterDuffXfermode);

        // A hardware layer makes the DST_IN masks act on this view's own pixels rather than on
        // what lies behind it.
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    private Layout getLayout() {
        RenderNode renderNode = RenderManager.getRenderNode(this);
        if (renderNode != null) {
            Component component = renderNode.getComponent();
            if (component != null) {
                return component.getTextLayout();
            }
        }
        return null;
    }

    private void calculateTextBounds(Layout layout, int line, Rect outRect) {
        // 获取文本的边界
        layout.getLineBounds(line, outRect);

        // Line bounds start at x 0, so centred or opposite-aligned lines are shifted: a 200 px
        // line in a 300 px view moves by 50 when centred and by 100 when opposite.
        int lineWidth = outRect.width();
        int viewWidth = getWidth();
        int startPadding = 0;
        Layout.Alignment alignment = layout.getAlignment();
        if (alignment == Layout.Alignment.ALIGN_CENTER) {
            startPadding = (viewWidth - lineWidth) / 2;
        } else if (alignment == Layout.Alignment.ALIGN_OPPOSITE) {
            startPadding = viewWidth - lineWidth;
        }

        int nextLine = line + 1;
        // 获取文本的顶部位置
        if (nextLine < layout.getLineCount()) {
            outRect.bottom = layout.getLineTop(nextLine);
        } else {
            outRect.bottom = getHeight();
        }

        outRect.offset(startPadding, 0);

    }

    void initGradient() {
        RenderNode renderNode = RenderManager.getRenderNode(this);
        if (renderNode == null) {
            return;
        }
        Map<String, Object> props = renderNode.getProps();
        if (props != null) {
            Object fontSizeProp = renderNode.getProps().get("fontSize");
            // Without a fontSize the text is laid out at the default size of 14.
            float fontSize = fontSizeProp == null ? 14 : ((Number) fontSizeProp).floatValue();
            // The gradient is rebuilt only when the font size changes.
            if (fontSize == lastFontSize) {
                return;
            }
            lastFontSize = fontSize;
            // The fade spans three font sizes, converted from dp to px, so a fontSize of 14 gives
            // 42 dp.
            gradientWidth = ViewUtils.dip2px(this.getContext(), fontSize * 3);

            // Opaque white on the left to transparent on the right, so the text fades out across
            // gradientWidth.
            int colors[] = {0xffffffff, 0x00ffffff};
            float[] positions = {0.0f, 1.0f};
            fadeGradient = new LinearGradient(0, 0, gradientWidth, 0, colors, positions, Shader.TileMode.CLAMP);
            fadePaint.setShader(fadeGradient);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        XYAnimatedTextRenderNode renderNode = (XYAnimatedTextRenderNode) RenderManager.getRenderNode(this);
        if (renderNode != null) {
            if (renderNode.isAnimating()) {
                int offset = renderNode.getAnimationCharOffset();
                // getAnimationCharOffset may have ended the animation itself; in that case the
                // full text stays unmasked and no further frame is posted.
                if (!renderNode.isAnimating()) {
                    return;
                }
                applyGradientMask(canvas, offset);
                // Schedules the next frame.
                this.post(mInvalidateRunnable);
            }
        }
    }

    private void applyGradientMask(Canvas canvas, int position) {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }
        initGradient();
        int lineCount = layout.getLineCount();
        if (lineCount == 0) {
            return;
        }
        int textLen = layout.getText().length();
        // Clamped so that an offset equal to the text length still maps to the last line.
        int currentLine = layout.getLineForOffset(Math.min(position, textLen - 1));
        canvas.save();
        calculateTextBounds(layout, currentLine, tmpRect);

        // Clears every line below the current one.
        canvas.drawRect(0, tmpRect.bottom, this.getWidth(), this.getHeight(), solidPaint);
        // Once the position reaches the text length, nothing on the current line is masked.
        if (position < textLen) {
            // The x of the next character; the matrix moves the gradient start there, so the line
            // fades out from that point, and past gradientWidth the CLAMP mode keeps it
            // transparent, which erases the text.
            float newStartX = layout.getPrimaryHorizontal(Math.min(position, textLen - 1));
            gradientMatrix.reset();
            gradientMatrix.postTranslate(newStartX, 0);
            fadeGradient.setLocalMatrix(gradientMatrix);
            canvas.drawRect(newStartX, tmpRect.top, tmpRect.right, tmpRect.bottom, fadePaint);
        }
        canvas.restore();
    }
}
