/*
 * Checks the Looney custom widgets inside a Game activity that Robolectric builds before each test
 * and destroys after it. Each test builds a view from an attribute set made in code, measures it
 * through the shared measure helper where size matters, and compares text or measured size: a
 * rotation of 90 swaps the measured sides, skipLocalization keeps keys as text, and maxWidth and
 * maxHeight cap a LooneyLinearLayout.
 */
package com.meldelix.looney;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import biz.eatsleepplay.toonrunner.Game;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LooneyWidgetsTest {
    private ActivityController<Game> mController;
    private Activity mActivity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so the views below get a
        // fully started Game as their context.
        mController = Robolectric.buildActivity(Game.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        mController.destroy();
    }

    /**
     * AT_MOST lets each view pick its own size up to the bound, so a 1000 by 1000 bound leaves
     * text its natural size and lets the caps below decide the layout's size.
     */
    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void rotatedTextMeasuresWithSidesSwapped() {
        LooneyTextView plain = new LooneyTextView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Main.Title").build());
        AttributeSet rotatedAttrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Main.Title").addAttribute(R.attr.rotation, "90").build();
        LooneyTextView rotated = new LooneyTextView(mActivity, rotatedAttrs);
        measure(plain, 1000, 1000);
        measure(rotated, 1000, 1000);
        // The rotated view has looked up its Main.Title key, so the text shown is the localized
        // string and not the key.
        assertEquals("Looney Runner", rotated.getText().toString());
        // Both views are measured against the same bound, so with rotation 90 the rotated width
        // must equal the plain height and the rotated height the plain width.
        assertEquals(plain.getMeasuredHeight(), rotated.getMeasuredWidth());
        assertEquals(plain.getMeasuredWidth(), rotated.getMeasuredHeight());
    }

    @Test
    public void skipLocalizationKeepsText() {
        LooneyTextView view = new LooneyTextView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.text, "Main.Title").addAttribute(R.attr.skipLocalization, "true").build());
        assertEquals("Main.Title", view.getText().toString());
        // With skipLocalization set, a key given later through setLocKey is also shown exactly as
        // given.
        view.setLocKey("Main.Missing");
        assertEquals("Main.Missing", view.getText().toString());
    }

    @Test
    public void linearLayoutCapsItsSize() {
        LooneyLinearLayout layout = new LooneyLinearLayout(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxWidth, "100px").addAttribute(android.R.attr.maxHeight, "50px").build());
        // Minimums of 400 would push the size past the caps; the asserts expect the 100px and 50px
        // maximums to win.
        layout.setMinimumWidth(400);
        layout.setMinimumHeight(400);
        measure(layout, 1000, 1000);
        assertEquals(100, layout.getMeasuredWidth());
        assertEquals(50, layout.getMeasuredHeight());
    }
}
