/*
 * Keeps KeyboardView's behaviour and adds only the constructor taking context and XML attributes,
 * the one layout inflation uses.
 */
package com.solvevia.kingidsdk.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The login screen's number keyboard.
 */
public class KingIdKeyboardView extends KeyboardView {

    public KingIdKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
