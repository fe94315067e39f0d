/*
 * Describes one extension as seen by the host app. Its identity is its package name alone. The
 * name and icon passed to the constructor are used when given. Otherwise they are looked up from
 * the installed package through the PackageManager.
 */
package com.velnenor.smartconnect.hostapp.library.extensions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

public class Extension {

	public String mPackageName;
	public String mKey;
	private String mName;
	private int mIconId;
	public String mActivityName;
	
	public Extension(String packageName, String key, String name, int iconId, String activityName) {
		mPackageName = packageName;
		mKey = key;
		mName = name;
		mIconId = iconId;
		mActivityName = activityName;
	}

	@Override
	public int hashCode() {
	    // Uses only mPackageName, which matches equals, and needs it to be non-null.
	    return mPackageName.hashCode() + 111;
	}

	@Override
	public boolean equals(Object obj) {
	    boolean equals = false;
	    if (obj != null && obj instanceof Extension) {
	        Extension other = (Extension)obj;
	        // Key, name, icon and activity are ignored, so two entries for the same package with
	        // different keys compare equal.
	        equals = TextUtils.equals(mPackageName, other.mPackageName);
	    }    
	    return equals;
	}

	/**
	 * Get name of extension
	 *
	 * @param context
	 *            the context related to the call; the function calling this
	 *            method.
	 */
	public String getName(final Context context) {
		String name = null;
		// A name passed to the constructor wins. Otherwise the installed package's label is used.
		// The result is null when there is no application context, no PackageManager, or no
		// installed package with that name.
		if (mName != null) {
			name = mName;
		} else {
			Context applicationContext = context.getApplicationContext();
	
			if (applicationContext == null) {
				HostAppLog.d("Failed getting application context");
			} else {
			    try {
			        PackageManager packageManager = applicationContext.getPackageManager();
			        if (packageManager != null) {
		                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mPackageName, 0);
		                name = (String) packageManager.getApplicationLabel(applicationInfo);			            
			        }
			    } catch (PackageManager.NameNotFoundException e) {
			        HostAppLog.d("Could not find selected control extension, package name: %s", mPackageName);
                }
			}
		}
		return name;
	}

	/**
	 * Get icon of extension
	 *
	 * @param context
	 *            the context related to the call; the function calling this
	 *            method.
	 */
	public Drawable getIcon(final Context context) {
		Drawable icon = null;
		// An id of zero means no icon was supplied. A non-zero id is resolved against the caller's
		// context resources, not the extension's package. With zero, the installed package's icon
		// is used, or null on the same failures as getName.
		if (mIconId != 0) {
			icon = context.getResources().getDrawable(mIconId);
		} else {
			Context applicationContext = context.getApplicationContext();
	
			if (applicationContext == null) {
				HostAppLog.d("Failed getting application context");
			} else {
			    try {
			        PackageManager packageManager = applicationContext.getPackageManager();
			        if (packageManager != null) {
		                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(mPackageName, 0);
			            icon = packageManager.getApplicationIcon(applicationInfo);			            
			        }
			    } catch (PackageManager.NameNotFoundException e) {
			        HostAppLog.d("Could not find selected control extension, package name: %s", mPackageName);
                }
			}
		}
		return icon;
	}
}
