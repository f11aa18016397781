/*
 * Text field whose input is sent to native code: init registers one TextInputWraper instance for
 * both editor actions and text changes, and the back key, whether from a key press or
 * onBackPressed, is forwarded to the native side on the GL thread.
 */
package com.sylarix.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class DummyEdit extends EditText {
    private TextInputWraper listener = new TextInputWraper();

    public DummyEdit(Context context) {
        super(context);
        init();
    }

    public DummyEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DummyEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnEditorActionListener(listener);
        addTextChangedListener(listener);
        // The two flags keep the keyboard from replacing the screen with a full-screen extract
        // editor, such as in landscape.
        int flags = EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        setImeOptions(flags);
        setInputType(EditorInfo.TYPE_CLASS_TEXT | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public boolean onKeyDown(final int kc, final android.view.KeyEvent event) {
        super.onKeyDown(kc, event);

        // Only the back key is reported as handled; other keys return false whatever super
        // returned.
        boolean res = false;
        if (kc == KeyEvent.KEYCODE_BACK) {
            Sylarix.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Sylarix.nativeKeyDown(-kc);
                }
            });
            res = true;
        }
        return res;
    }

    public void onBackPressed() {
        Sylarix.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Sylarix.nativeKeyDown(-KeyEvent.KEYCODE_BACK);
            }
        });
    }

    public void disableListener() {
        removeTextChangedListener(listener);
    }
    public void enableListener() {
        // Each call adds the listener again, so pair it with disableListener to avoid duplicate
        // callbacks.
        addTextChangedListener(listener);
    }
}
