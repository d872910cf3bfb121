package com.kovacnicaCmsLibrary.customComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Stand-in for the ad service's text view: a plain TextView.
 */
public class CMSAutoResizeTextView extends TextView {

    public CMSAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
