/*
 * An EditText that reports to one listener when the keyboard is likely shown or hidden. Gaining
 * focus reports true, losing focus reports false, and releasing the back key before the input
 * method handles it also reports false. The back key still reaches the normal handling through
 * super, so the report does not consume it.
 */
package com.zenmeria.pmpmap.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.annotation.NonNull;

public class KeyboardEditText extends EditText {
    KeyboardListener keyboardListener;

    public KeyboardEditText(Context context) {
        super(context);
    }

    public KeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // Only the ACTION_UP of the back key is reported, so one press gives one call rather than
        // one for down and one for up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyboardListener != null) {
                    keyboardListener.onKeyboardEvent(this, false);
                }
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (keyboardListener != null) {
            keyboardListener.onKeyboardEvent(this, focused);
        }
    }

    public void setOnKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    public interface KeyboardListener {
        void onKeyboardEvent(KeyboardEditText editText, boolean show);
    }
}
