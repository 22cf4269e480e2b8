/*
 * A ListView whose only change is an empty addChildrenForAccessibility override, so it adds none
 * of its children to the list it is given; its three constructors pass straight through to
 * ListView.
 */
package com.meldelix.looney;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list view that collects no children for accessibility.
 */
public class LooneyListView extends ListView {

    public LooneyListView(Context context) {
        super(context);
    }

    public LooneyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LooneyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Collects no children for accessibility.
     */
    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
    }
}
