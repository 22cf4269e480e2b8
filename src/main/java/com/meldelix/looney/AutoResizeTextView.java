/*
 * A TextView that turns on the platform's uniform auto-sizing, so the text size scales to fit the
 * view's bounds.
 */
package com.meldelix.looney;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text shrinks to fit its bounds.
 */
public class AutoResizeTextView extends TextView {

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        // Passes the default text view style, so the view is themed like a plain TextView.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
