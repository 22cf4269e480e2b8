package com.meldelix.looney;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * A relative layout that collects no children for accessibility and can clear its background on detach.
 * 
 */
public class LooneyRelativeLayout extends RelativeLayout {
    /** If true, clear background on detach */
    public static boolean clearBackgroundOnDetach = false;

    public LooneyRelativeLayout(Context context) {
        super(context);
    }

    public LooneyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LooneyRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Collects no children for accessibility.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
    }


    @Override
    protected void onDetachedFromWindow() {
        // Static flag shared by all instances; when set, the background drawable is released on
        // detach.
        if (clearBackgroundOnDetach) {
            // setBackground is only available from API 16, so older releases use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackgroundDrawable(null);
            } else {
                this.setBackground(null);
            }
        }
        super.onDetachedFromWindow();
    }

}
