/*
 * Lays out children as a LinearLayout, but can cap its own measured size at a maximum width and
 * height read from layout attributes, and can drop its background when detached. onMeasure shrinks
 * the incoming spec before LinearLayout measures, and a static flag shared by every instance
 * controls the detach step.
 */
package com.meldelix.looney;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A linear layout with some extra settings
 * 
 */
public class LooneyLinearLayout extends LinearLayout {
    /** If true, clear background on detach */
    public static boolean clearBackgroundOnDetach = false;

    /** Maximum width for layout */
    private final int maxWidth;
    /** Maximum height for layout */
    private final int maxHeight;


    /**
     * Built in code there are no attributes, so both limits are 0, which onMeasure treats as no
     * cap.
     */
    public LooneyLinearLayout(Context context) {
        super(context);
        maxWidth = 0;
        maxHeight = 0;
    }

    public LooneyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indices 0 and 1 of the styleable give the width and height caps, and a missing attribute
        // gives 0, meaning uncapped; recycle must come after both reads.
        TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.LooneyLinearLayout);
        this.maxWidth = ar.getDimensionPixelSize(0, 0);
        this.maxHeight = ar.getDimensionPixelSize(1, 0);
        ar.recycle();
    }

    public LooneyLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.LooneyLinearLayout);
        this.maxWidth = ar.getDimensionPixelSize(0, 0);
        this.maxHeight = ar.getDimensionPixelSize(1, 0);
        ar.recycle();
    }

    /**
     * Collects no children for accessibility.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
    }


    @Override
    protected void onDetachedFromWindow() {
        if (clearBackgroundOnDetach) {
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackgroundDrawable(null);
            } else {
                this.setBackground(null);
            }
        }
        super.onDetachedFromWindow();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Only lowers the size and keeps the mode: with maxWidth 300, an EXACTLY 500 spec becomes
        // EXACTLY 300, while a 200 spec is left as it is.
        if (maxWidth > 0 && maxWidth < widthSize) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, widthMode);
        }
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < heightSize) {
            // widthMode here holds the height spec's mode.
            int widthMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, widthMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
