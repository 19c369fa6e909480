/*
 * Text field used as a Hippy view that sends changeText, focus, blur, keyboardWillShow and
 * keyboardWillHide events to JS. Text set from JS through setValue is not echoed back as
 * changeText. On Android R and newer the keyboard height comes from the IME window insets; on
 * older versions it comes from the root view's visible frame on each layout. Both paths feed
 * onKeyboardHeight, which reports only changes.
 */
package com.tencent.grobot.nb.component;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tencent.grobot.common.ViewUtils;
import com.tencent.mtt.hippy.uimanager.HippyViewBase;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * The page's text input. It tells JS of text changes, focus and the keyboard's height (in dp), and
 * gives up focus when the keyboard goes away.
 */
public class XYEditText extends EditText implements HippyViewBase {
    private NativeGestureDispatcher gestureDispatcher;
    /**
     * True only while setValue writes text, so the watcher skips that change.
     */
    private boolean settingValue;
    /**
     * Last reported height in pixels; 0 means the keyboard is taken as hidden.
     */
    private int keyboardHeight;
    /**
     * Reused on every layout pass, so no new Rect is made per callback.
     */
    private final Rect visible = new Rect();

    public XYEditText(Context context) {
        super(context);
        setBackground(null);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!settingValue) {
                    send("changeText", "text", s.toString());
                }
            }
        });
        // Both focus and blur carry the current text.
        setOnFocusChangeListener((v, hasFocus) -> send(hasFocus ? "focus" : "blur", "text", getText().toString()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            setOnApplyWindowInsetsListener((v, insets) -> {
                // The bottom IME inset is the keyboard height in pixels, and 0 when the keyboard
                // is hidden.
                onKeyboardHeight(insets.getInsets(WindowInsets.Type.ime()).bottom);
                // The insets are passed on to the view's default handling, so normal inset
                // behaviour is kept.
                return v.onApplyWindowInsets(insets);
            });
        } else {
            // before R the keyboard shows only as the window's visible frame shrinking
            getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                View root = getRootView();
                root.getWindowVisibleDisplayFrame(visible);
                // The height is the part of the root view below the visible frame, e.g. root 2000
                // px and visible bottom 1200 px give 800; it is clamped at 0.
                onKeyboardHeight(Math.max(0, root.getHeight() - visible.bottom));
            });
        }
    }

    /** Sets the text from JS without echoing it back as a change. */
    public void setValue(String value) {
        // null or unchanged text is ignored, so an equal value does not move the cursor.
        if (value == null || value.equals(getText().toString())) {
            return;
        }
        settingValue = true;
        setText(value);
        // Puts the cursor at the end of the new text.
        setSelection(value.length());
        // Reset right after setText, because the watcher runs synchronously inside setText.
        settingValue = false;
    }

    public void focus() {
        requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    public void blur() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard before dropping focus; the inset or layout change that follows then
        // reports keyboardWillHide.
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        clearFocus();
    }

    void onKeyboardHeight(int heightPx) {
        // Only changes are reported, so repeated layout passes at the same height send nothing.
        if (heightPx == keyboardHeight) {
            return;
        }
        keyboardHeight = heightPx;
        if (heightPx > 0) {
            // Sent in dp, e.g. 840 px at density 2.625 gives 320.
            send("keyboardWillShow", "keyboardHeight", ViewUtils.px2dip(getContext(), heightPx));
        } else {
            send("keyboardWillHide", null, null);
            // A keyboard the user dismisses also drops focus, and the focus listener then sends
            // blur.
            if (hasFocus()) {
                clearFocus();
            }
        }
    }

    private void send(String event, String key, Object value) {
        Map<String, Object> params = new HashMap<>();
        if (key != null) {
            params.put(key, value);
        }
        // When there is no key, the event carries an empty map.
        new HippyViewEvent(event).send(this, params);
    }

    @Override
    public NativeGestureDispatcher getGestureDispatcher() {
        return gestureDispatcher;
    }

    @Override
    public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
        gestureDispatcher = dispatcher;
    }
}
