package com.almefen.changer.customComponents;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down to MIN_TEXT_SIZE px, until one line fits its width.
 */
public class AutoResizeTextView extends TextView {

    private static final float MIN_TEXT_SIZE = 12;
    /**
     * The size from the layout attributes. The text grows back to it when it fits again.
     */
    private float maxTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The text is measured with a copy of the paint so that the size is only set once.
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps of 1 px, e.g. from 30 px down to 12 px takes at most 18 measurements. A width of 0
        // or less keeps the largest size.
        while (width > 0 && size > MIN_TEXT_SIZE && paint.measureText(getText().toString()) > width) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Only a changed size is set, because setTextSize requests another layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
