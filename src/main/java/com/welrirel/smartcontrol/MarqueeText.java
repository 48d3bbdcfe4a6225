package com.welrirel.smartcontrol;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.z;

public class MarqueeText extends z {
    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() { return true; }
}
