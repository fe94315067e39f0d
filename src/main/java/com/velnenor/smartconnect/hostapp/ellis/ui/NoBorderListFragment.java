package com.velnenor.smartconnect.hostapp.ellis.ui;

import android.app.ListFragment;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class NoBorderListFragment extends ListFragment {
    
    private int mLeftPadding;
    
    private int mRightPadding;
    
    private int mTopPadding;
    
    private int mBottomPadding;

    /**
     * Get the padding from the parent frame layout and set no padding and
     * put the padding to the list view instead;
     * 
     * @param savedInstanceState Last activity state or null
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here since onCreateView has run; the parent may still be null if
        // the view is not attached.
        FrameLayout parentLayout = (FrameLayout) getView().getParent();
        if (parentLayout != null) {
            mLeftPadding = parentLayout.getPaddingLeft();
            mRightPadding = parentLayout.getPaddingRight();
            mTopPadding = parentLayout.getPaddingTop();
            mBottomPadding = parentLayout.getPaddingBottom();
            // Only the horizontal padding moves to the list, so items scroll under the top and
            // bottom edges without a border.
            getListView().setPadding(mLeftPadding, 0, mRightPadding, 0);
            // The parent padding is cleared so it is not applied twice; onDestroyView restores it.
            parentLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Recover the correct padding.
     */
    @Override
    public void onDestroyView() {
        // Restore the saved padding before the view is torn down so the shared container looks as
        // it did before this fragment.
        FrameLayout parentLayout = (FrameLayout) getView().getParent();
        if (parentLayout != null) {
            parentLayout.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);
        }
        super.onDestroyView();
    }
}
