package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.extensions.Extension;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

import java.util.Arrays;

/**
 * A custom preference that handles an extension package.
 */
public class ExtensionPreference extends Preference {

    /**
     * This preference has been recommended
     */
    private static final int PROPERTY_RECOMMENDED = 1 << 1;

    /**
     * This preference has been installed
     */
    private static final int PROPERTY_INSTALLED = 1;

    /**
     * This preference has been selected
     */
    private static final int PROPERTY_SELECTED = 1 << 2;

    /**
     * This preference is off
     */
    private static final int PROPERTY_OFF = 1 << 4;

    /**
     * This preference is a built in extension.
     */
    private static final int PROPERTY_BUILT_IN = 1 << 3;

    /**
     * PackageManager to get info about installed extensions
     */
    private PackageManager mPackageManager;

    /**
     * The package name for this preference.
     */
    private String mPackageName;

    /**
     * The URL to open to be able to download and install this extension.
     */
    private String mPlayNowUrl;

    /**
     * Bit mask of properties this preference has been set to handle.
     */
    private int properties;

    /**
     * The package names this preference should handle.
     */
    private String[] mPackageNames;

    /**
     * The icon of the installed extension, loaded once so that a bind does not change it again.
     */
    private Drawable mAppIcon;

    /**
     * Constructor for ExtensionPreference
     *
     * @param context
     *            Context to create the Preference object.
     * @param extension
     *            The extension info to use in this preference.
     */
    public ExtensionPreference(Context context, Extension extension) {
        // Built from an extension found at runtime, so the key is the package name and the launch
        // intent opens that extension's own activity. Nothing marks it as recommended.
        super(context);
        mPackageManager = context.getPackageManager();
        mPackageName = extension.mPackageName;
        // The package name is used as the key, so two preferences for the same package share a
        // key.
        setKey(mPackageName);
        setIntent(Utils.getLaunchIntentForExtension(context, extension.mPackageName,
                extension.mActivityName));
    }

    /**
     * Constructor for ExtensionPreference
     *
     * @param context
     *            Context to create the Preference object.
     * @param attrs
     *            The attribute set for and instance of this preference.
     * @param defStyle
     *            The default style to use for this preference.
     */
    public ExtensionPreference(Context context, AttributeSet attrs, int defStyle) {
        // Used when the preference is declared in XML. Those entries are the recommended
        // extensions.
        super(context, attrs, defStyle);
        initExtensionPreference(context, attrs, defStyle);
    }

    /**
     * Constructor for ExtensionPreference
     *
     * @param context
     *            Context to create the Preference object.
     * @param attrs
     *            The attribute set for and instance of this preference.
     */
    public ExtensionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initExtensionPreference(context, attrs, 0);
    }

    /**
     * Create a new extension preference from the given attribute set.
     *
     * @param context
     *            The context used for creation.
     * @param attrs
     *            The attribute set which contains the definitions for this preference.
     * @param defStyle
     *            The default style to use if none are specified.
     */
    private void initExtensionPreference(Context context, AttributeSet attrs, int defStyle) {
        // Every preference inflated from XML is marked recommended before its attributes are read.
        // The fragment relies on this flag to move it between categories later.
        setPropertyValue(PROPERTY_RECOMMENDED, true);
        mPackageManager = context.getPackageManager();
        TypedArray typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.recommended_extensions,
                        defStyle, 0);
        if (typedArray != null) {
            // Only attributes actually present in the XML are visited, so fields for missing
            // attributes keep their previous values, usually null.
            for (int i = 0; i < typedArray.getIndexCount(); i++) {
                int attr = typedArray.getIndex(i);
                switch (attr) {
                    case R.styleable.recommended_extensions_packageName:
                        mPackageName = typedArray.getString(attr);
                        break;

                    case R.styleable.recommended_extensions_playNow:
                        mPlayNowUrl = typedArray.getString(attr);
                        break;

                    case R.styleable.recommended_extensions_packageNames:
                        // A resource id of 0 means the attribute holds no array, so there is
                        // nothing to look up.
                        int pkgArrId = typedArray.getResourceId(attr, 0);
                        if (pkgArrId != 0) {
                            try {
                                // A missing array resource is ignored and leaves mPackageNames
                                // unchanged.
                                mPackageNames = context.getResources().getStringArray(pkgArrId);
                            } catch (Resources.NotFoundException e) {
                            }
                        }
                        break;

                    default:
                        HostAppLog.d("Ignoring unknown attribute %d", attr);
                        break;
                }
            }
            // Clean up
            typedArray.recycle();

            // If no explicit package name was given, the first name in the array becomes the main
            // package. For example, an array of two packages with no package attribute takes the
            // first one. The key is only set when an array exists.
            if (mPackageNames != null && mPackageNames.length > 0) {
                if (TextUtils.isEmpty(mPackageName)) {
                    mPackageName = mPackageNames[0];
                }
                setKey(mPackageName);
            }
        }
    }

    /**
     * When this preference should bind, set the resources.
     *
     * @param view
     *            the View that shows this Preference.
     */
    @Override
    protected void onBindView(View view) {
        // The installed app's own icon is used only for installed extensions. If the lookup fails,
        // the icon set earlier stays in place.
        if (getPropertyValue(PROPERTY_INSTALLED)) {
            try {
                if (mAppIcon == null) {
                    mAppIcon = mPackageManager.getApplicationIcon(mPackageName);
                }
                setIcon(mAppIcon);
            } catch (PackageManager.NameNotFoundException e1) {
            }
        }

        // The icon is set before the superclass binds, so the bound view shows it.
        super.onBindView(view);
    }

    /**
     * Get the play now URL for this preference.
     *
     * @return the play now URL. null if none exists.
     */
    public String getPlayNowUrl() {
        return mPlayNowUrl;
    }

    /**
     * Get the package name for this preference.
     *
     * @return the package name for this preference.
     */
    public String getPackageName() {
        return mPackageName;
    }

    /**
     * Set a new package name for this preference. Please note that the new package name typically
     * should match the old one.
     *
     * @param packageName
     *            the new package name.
     */
    public void setPackageName(String packageName) {
        // The key is updated too, so it keeps matching the package name.
        mPackageName = packageName;
        mAppIcon = null;
        setKey(packageName);
    }

    /**
     * Check if this preference is installed.
     *
     * @return true if the extension associated with this preference has been installed.
     */
    public boolean isInstalled() {
        return getPropertyValue(PROPERTY_INSTALLED);
    }

    /**
     * Set if this preference is installed.
     *
     * @param installed
     *            set to true if the extension associated with this preference has been installed.
     */
    public void setInstalled(boolean installed) {
        setPropertyValue(PROPERTY_INSTALLED, installed);
    }

    /**
     * Check if this preference is select.
     *
     * @return true if the extension associated with this preference has been selected.
     */
    public boolean isSelected() {
        return getPropertyValue(PROPERTY_SELECTED);
    }

    /**
     * Set if this preference is select.
     *
     * @param selected
     *            set to true if the extension associated with this preference has been selected.
     */
    public void setSelected(boolean selected) {
        setPropertyValue(PROPERTY_SELECTED, selected);
    }

    /**
     * Check if this preference has been marked as off.
     *
     * @return true if the settings for this extension has been disabled.
     */
    public boolean isOff() {
        return getPropertyValue(PROPERTY_OFF);
    }

    /**
     * Set if the preference is off or not. Set to true if we are in Night mode.
     *
     * @param off
     *            set to true to mark this preference as off.
     */
    public void setOff(boolean off) {
        setPropertyValue(PROPERTY_OFF, off);
    }

    /**
     * Check if this preference is built in.
     *
     * @return true if the extension associated with this preference is built in.
     */
    public boolean isBuiltIn() {
        return getPropertyValue(PROPERTY_BUILT_IN);
    }

    /**
     * Set if this preference is built in.
     *
     * @param isBuiltIn
     *            set to true if the extension associated with this preference is built in.
     */
    public void setBuiltIn(boolean isBuiltIn) {
        setPropertyValue(PROPERTY_BUILT_IN, isBuiltIn);
    }

    /**
     * Get the the title to display for this preference.
     *
     * @see android.preference.Preference#getTitle()
     */
    @Override
    public CharSequence getTitle() {
        CharSequence title = null;
        // The real application label is only looked up for installed, non-built-in packages.
        // Built-in entries keep the title set on them, and uninstalled ones keep their XML title.
        if (TextUtils.isEmpty(mPackageName) || !isInstalled() || isBuiltIn()) {
            title = super.getTitle();
        } else {
            try {
                ApplicationInfo applicationInfo =
                        mPackageManager.getApplicationInfo(mPackageName, 0);
                title = mPackageManager.getApplicationLabel(applicationInfo);
            } catch (PackageManager.NameNotFoundException e1) {
                // A package that has been removed since it was marked installed falls back to the
                // stored title.
                title = super.getTitle();
            }
        }
        return title;
    }

    /**
     * Build the summary to show for this preference.
     *
     * @see android.preference.Preference#getSummary()
     */
    @Override
    public CharSequence getSummary() {
        // The checks run in priority order: off, then selected, then not available. Off wins even
        // when the preference is also selected.
        if (isOff()) {
            return getContext().getString(R.string.media_controls_off);
        } else if (isSelected()) {
            return getContext().getString(R.string.media_controls_selected);
        } else if (!isInstalled() && !isBuiltIn()) {
            return getContext().getString(R.string.media_controls_download_install);
        } else {
            return null;
        }
    }

    /**
     * Compare this preference with another.
     *
     * @param another
     *            The object to compare ourselves too.
     * @return the order for the preferences. 0 if they are the same, a negative integer, zero, or a
     *         positive integer as this preference is less than, equal to, or greater than the
     *         specified object.
     */
    @Override
    public int compareTo(Preference another) {
        // Preferences with an empty title sort after those with a title. Titles are otherwise
        // compared without regard to case.
        String anotherTitle = (String) another.getTitle();
        String title = (String) this.getTitle();
        // Equality is decided by title, not by package, so two entries with the same title compare
        // as 0.
        if (this.equals(another)) {
            return 0;
        } else if (TextUtils.isEmpty(title)) {
            return 1;
        } else if (TextUtils.isEmpty(anotherTitle)) {
            return -1;
        } else {
            return title.compareToIgnoreCase(anotherTitle);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean returnValue = false;

        if (o instanceof ExtensionPreference) {
            ExtensionPreference compareTo = (ExtensionPreference) o;

            // Equality depends on the current title, which can change when the install state
            // changes. A preference's equality and hash may therefore change while it sits in a
            // collection.
            returnValue = TextUtils.equals(compareTo.getTitle(), getTitle());
        }

        return returnValue;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Kept consistent with equals: hashes the same title that equals compares.
        String title = (String) getTitle();
        return title == null ? 0 : title.hashCode();
    }

    /**
     * Check if this preference is recommended.
     *
     * @return true if the extension associated with this preference is recommended.
     */
    public boolean isRecommended() {
        return getPropertyValue(PROPERTY_RECOMMENDED);
    }

    /**
     * Check if the given package name is handled by this preference.
     *
     * @param packageName
     *            the package name to check.
     * @return true if the package name is handled by this preference.
     */
    public boolean containsPackageName(String packageName) {
        // A preference matches both every name in its package array and its current main package
        // name. Without an array, only the main name is checked.
        if (mPackageNames != null && mPackageNames.length > 0) {
            return Arrays.asList(mPackageNames).contains(packageName)
                    || TextUtils.equals(packageName, this.mPackageName);
        } else {
            return TextUtils.equals(packageName, this.mPackageName);
        }
    }

    /**
     * Get the value of a property.
     *
     * @param property
     *            The property to get.
     * @return If the property is present in the mask.
     */
    private boolean getPropertyValue(int property) {
        return (properties >> property & 1) > 0;
    }

    /**
     * Set the value for a property. If set to true, the property will be present in the mask, if
     * set to false it will not.
     *
     * @param property
     *            the property to add or remove
     * @param value
     *            the value to set for the property.
     */
    private void setPropertyValue(int property, boolean value) {
        // Sets or clears one bit in the properties mask while leaving the other bits unchanged.
        if (value) {
            properties |= 1 << property;
        } else {
            properties &= ~(1 << property);
        }
    }
}
