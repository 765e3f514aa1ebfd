/*
 * Turns presses on the activity's native KeyboardView into JavaScript calls on its WebView. onKey
 * maps each recognised key code to a small Runnable and posts it to the WebView. That Runnable is
 * either the delete runnable or the one for a single digit, and the loadUrl call runs later from
 * the view's message queue. Code 2021 shows a brief Snackbar instead. The other interface
 * callbacks are left empty, so only onKey has any effect.
 */
package com.solvevia.kingidsdk;

import android.inputmethodservice.KeyboardView;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class KeyboardActionListener implements KeyboardView.OnKeyboardActionListener {
    public final KingIdAuthenActivity activity;

    public KeyboardActionListener(KingIdAuthenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Keys are ignored unless both views exist and the keyboard is visible, so a press that
        // arrives after the keyboard is hidden sends nothing to the page.
        if (activity.webView != null && activity.keyboardView != null
                && activity.keyboardView.getVisibility() == View.VISIBLE) {
            switch (primaryCode) {
                // Code 67 sends '-1', the delete signal, instead of a digit.
                case 67: {
                    activity.webView.post(new DeleteKeyRunnable(this));
                }
                break;
                // Codes 48 to 57 each post the runnable for one digit, in order: 48 sends '0' and
                // 57 sends '9'.
                case 48: {
                    activity.webView.post(new Key0Runnable(this));
                }
                break;
                case 49: {
                    activity.webView.post(new Key1Runnable(this));
                }
                break;
                case 50: {
                    activity.webView.post(new Key2Runnable(this));
                }
                break;
                case 51: {
                    activity.webView.post(new Key3Runnable(this));
                }
                break;
                case 52: {
                    activity.webView.post(new Key4Runnable(this));
                }
                break;
                case 53: {
                    activity.webView.post(new Key5Runnable(this));
                }
                break;
                case 54: {
                    activity.webView.post(new Key6Runnable(this));
                }
                break;
                case 55: {
                    activity.webView.post(new Key7Runnable(this));
                }
                break;
                case 56: {
                    activity.webView.post(new Key8Runnable(this));
                }
                break;
                case 57: {
                    activity.webView.post(new Key9Runnable(this));
                }
                break;
                // Shows a Snackbar anchored to the WebView for 1500 ms. Nothing is sent to the
                // page.
                case 2021: {
                    final Snackbar snackbar = Snackbar
                            .make(activity.webView, "DEMO PLATFORM KEYBOARD", 1500);
                    snackbar.show();
                }
                break;
                // Any other code, including one arriving while the keyboard is hidden, does
                // nothing.
                default:
                    break;
            }
        }
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
