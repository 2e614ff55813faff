package com.galrono.pixgram.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's icon buttons and marks: a TextView that shows a word (its text) in place of an icon.
 */
public class IconicTextView extends TextView {
    public IconicTextView(Context context) {
        super(context);
    }

    public IconicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
