/*
 * Turns edits in a text field into native key events on the GL thread. beforeTextChanged snapshots
 * the text, and afterTextChanged compares lengths. Growth sends each character past the old
 * length, while shrinking sends one delete per removed character. "ab" to "abXY" sends X and Y;
 * "abc" to "ab" sends one delete. An edit that keeps the length sends nothing.
 */
package com.sylarix.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class TextInputWraper implements TextWatcher, TextView.OnEditorActionListener {
	@Override
	public void afterTextChanged(Editable s) {
		final int nModified = s.length() - mText.length();
		if (nModified > 0)	{
			String insertText = s.subSequence(mText.length(), s.length()).toString();
			for (final char kc : insertText.toCharArray()) {
				// These three characters are never forwarded.
				if ( (kc == '{') || (kc == '}') || (kc == '\\') ) {
					continue;
				}
				Sylarix.runOnGLThread(new Runnable() {
					public void run() {
						Sylarix.nativeKeyDown(kc);
					}
				});
			}
		} else {
			for (int i = nModified; i < 0; i++) {
				Sylarix.runOnGLThread(new Runnable() {
					public void run() {
						// negative key codes mark special keys for the native side
						Sylarix.nativeKeyDown(-KeyEvent.KEYCODE_DEL);
					}
				});
			}
		}
		mText = s.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		mText = s.toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE)
		{
			Sylarix.runOnGLThread(new Runnable() {
				public void run() {
					Sylarix.nativeKeyDown(-KeyEvent.KEYCODE_ENTER);
				}
			});
		}
		// Returning false leaves the TextView's default handling of the action in place.
		return false;
	}

	private String mText;
}
