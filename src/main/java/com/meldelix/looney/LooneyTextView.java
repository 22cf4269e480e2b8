package com.meldelix.looney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import biz.eatsleepplay.toonrunner.Game.LooneyLocalization;

import com.meldelix.core.util.Log;

import java.util.Locale;

/**
 * Basic TextView which applies Looney-specific settings at Runtime.
 * Use this class instead of using TextView directly, so the following features will apply:
 * 
 * (1) Translating the text value of the text view, if Looney finds it in the localization table.
 * 
 * (2) Custom typeface from the font assets.
 * 
 * (3) Rotation applied when drawing and measuring.
 */

public class LooneyTextView extends AutoResizeTextView {
    
    /**
     * Absolute sine and cosine of the rotation.
     */
    private double sinRotation, cosRotation;
    
    /**
     * Rotation in degrees.
     */
    private float rotationDegrees;
    

    public LooneyTextView(Context context) {
        // All constructors chain to the three-argument one so attributes and localization are
        // always applied.
        this(context, null);
    }

    public LooneyTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LooneyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
    }

    private void loadAttributes(AttributeSet attrs) {
        
        boolean localizeThisText = true;

        if (attrs != null) {

            final TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.LooneyTextView);
            if (styledAttributes != null) {

                // Respect the "disable localization" attr.
                localizeThisText = !styledAttributes.getBoolean(2, false);
        
                // handle typeface
                String font = styledAttributes.getString(0);
                // Custom typefaces are not used for the Japanese locale.
                Locale mLocale = getResources().getConfiguration().locale;
                // Compared by full locale string, so only ja_JP matches; a bare ja locale still
                // gets the custom font.
                boolean isJapan = mLocale.toString().equalsIgnoreCase(Locale.JAPAN.toString());
                if (font != null && !isJapan) {
                    // Fonts are looked up under the font/ asset folder; a null result leaves the
                    // default typeface.
                    Typeface tf = TypefaceCache.getTypeface(getContext(), "font/" + font);
                    if (tf != null) {
                        setTypeface(tf);
                    }
                }
                
                // capture rotation
                // kept for our own drawing; the framework rotation is not used
	            setRotation(styledAttributes.getFloat(1, 0f));
                // Recycled after the last read; reading attributes after this is not allowed.
                styledAttributes.recycle();

            } //if non-null attributes

        } //if non-null attributeset

        // Skipped in the layout editor, where the native translation is not available.
        if (!this.isInEditMode() && localizeThisText) {
            setLocalizedText(getText().toString());
        }
        
    }


    /**
     * Shows the translation of the given key, or the key itself if no translation is found.
     */
    private void setLocalizedText(String text) {
        // empty or all-digit strings are shown as they are.
        if (text.isEmpty() || TextUtils.isDigitsOnly(text)) {
            setText(text);
        } else {
            
            String textResult = LooneyLocalization.Translate(text);
            // A result containing ??? is treated as a missing key and the original text is kept.
            if (textResult.contains("???")) {
            	Log.w("LooneyTextView", "Unable to find key to localize TextView: " + text);
            } else {
            	text = textResult;
            }
            
            setText(text);
            
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {

    	// Rotates about the view centre, matching the measured bounding box.
    	canvas.rotate(this.rotationDegrees, getWidth() / 2f, getHeight() / 2f);

        super.onDraw(canvas);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // if no rotation, no need to measure differently
        if (this.rotationDegrees == 0) {
            return;
        }

        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Bounding box of a rotated w by h rectangle; e.g. 100 by 20 at 90 degrees gives 20 wide.
        int rotatedWidth = (int) Math.round((w * cosRotation + h * sinRotation));
        // e.g. 100 by 20 at 90 degrees gives 100 high.
        int rotatedHeight = (int) Math.round((w * sinRotation + h * cosRotation));

        setMeasuredDimension(rotatedWidth, rotatedHeight);
    }



    /**
     * Shows the given localization key, translated if a translation is found.
     */
    public void setLocKey(String locKey) {
        setLocalizedText(locKey);
    }
    
    

    /**
     * Stores the rotation used when drawing and measuring; the view's own rotation is left unchanged.
     */
    @Override
    public void setRotation(float newRotationValue) {
        this.rotationDegrees = newRotationValue;

	    double angle = Math.toRadians(rotationDegrees);
	    // Absolute values keep the measured sizes positive for every quadrant.
	    sinRotation = Math.abs(Math.sin(angle));
	    cosRotation = Math.abs(Math.cos(angle));
    }
    
}
