/*
 * Holds one launcher app's package name, label and icon for the notification app list, plus a
 * mutable flag saying whether the user has chosen it; only that flag can change after
 * construction.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.notification;

import android.graphics.drawable.Drawable;

public class ApplicationItem {

    private Drawable mIcon;

    private String mLabel;

    private String mPackageName;

    private boolean mSelected = false;

    public ApplicationItem(String pkgName, String label, Drawable icon, boolean selected){
        mIcon = icon;
        mLabel = label;
        mPackageName = pkgName;
        mSelected = selected;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPackageName(){
        return mPackageName;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }
}
