/*
 * Stand-in for the companion host app: it is installed on the phone with its registration and
 * notification providers, takes the registrations of extensions, and launches the host app with
 * a band's address.
 */
package com.sonyericsson.extras.liveware;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.sonyericsson.extras.liveware.aef.registration.Registration;
import com.sonyericsson.extras.liveware.aef.registration.deviceinfo.DeviceInfo;
import com.velnenor.smartconnect.hostapp.library.utils.SmartConnectConstants;

import org.robolectric.Robolectric;

/**
 * The companion app on the phone.
 */
public final class Companion {

    /** The companion's package. */
    public static final String PACKAGE = SmartConnectConstants.SMARTCONNECT_PKG_NAME;

    /** A version that the host app accepts. */
    public static final int VERSION_CODE = SmartConnectConstants.SMARTCONNECT_VERSION_CODE;

    private Companion() {
    }

    /** Installs the companion and its providers on the phone. */
    public static void install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = VERSION_CODE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(RegistrationProvider.class,
                RegistrationProvider.AUTHORITY);
        Robolectric.setupContentProvider(NotificationProvider.class,
                NotificationProvider.AUTHORITY);
    }

    /**
     * Installs an extension app on the phone and registers it with the companion as an
     * extension of the host app, as the extension does at its first start.
     *
     * @param context the host app's context
     * @param packageName the extension's package
     * @param name the extension's name, also its app label
     */
    public static void registerExtension(Context context, String packageName, String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        shadowOf(context.getPackageManager()).installPackage(info);
        ContentValues extension = new ContentValues();
        extension.put("packageName", packageName);
        extension.put("extension_key", packageName);
        extension.put("name", name);
        Uri row = context.getContentResolver().insert(Registration.Extension.URI, extension);
        ContentValues registration = new ContentValues();
        registration.put("extensionId", row.getLastPathSegment());
        registration.put("hostAppPackageName", context.getPackageName());
        context.getContentResolver().insert(
                Uri.withAppendedPath(DeviceInfo.BASE_URI, "registration"), registration);
    }

    /**
     * The intent with which the companion launches the host app for a band.
     *
     * @param context any context
     * @param address the band's address
     * @param deviceId the band's id in the companion's store
     * @param viaNfc whether the band was touched to the phone
     */
    public static Intent launch(Context context, String address, long deviceId, boolean viaNfc) {
        return new Intent()
                .setClassName(context,
                        "com.velnenor.smartconnect.hostapp.ellis.EllisLaunchActivity")
                .putExtra("Address", address)
                .putExtra("DeviceId", deviceId)
                .putExtra("ViaNFC", viaNfc);
    }
}
