/*
 * A text view that always reports itself focused, so a marquee ellipsis keeps scrolling without
 * the view holding real focus.
 */
package com.welrirel.smartcontrol;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MarqueeText extends AppCompatTextView {
    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() { return true; }
}
