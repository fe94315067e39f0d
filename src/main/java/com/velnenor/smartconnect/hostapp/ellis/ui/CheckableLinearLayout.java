/*
 * Stores a checked flag for a list row and pushes every change down the view tree. setChecked
 * saves the flag, then walks the children, setting each Checkable child and recursing into any
 * ViewGroup that is not Checkable. toggle flips the saved flag through the same path.
 */
package com.velnenor.smartconnect.hostapp.ellis.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/**
 * A LinearLayout that a list can check, as a row of a choice list; it passes its checked state
 * to its checkable children.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean mChecked;

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setChecked(this, checked);
    }

    /**
     * A child that is Checkable is set and not searched further, even when it is also a ViewGroup,
     * so views nested inside it change only if that child passes the state on itself.
     */
    private static void setChecked(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setChecked((ViewGroup) child, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
