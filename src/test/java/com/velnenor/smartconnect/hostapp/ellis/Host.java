package com.velnenor.smartconnect.hostapp.ellis;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * The host's part that Robolectric leaves out: what Android itself would do for the app.
 */
public final class Host {

    private Host() {
    }

    /** The app's context. */
    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the calling package of the provider under the authority, as Android does for a call
     * through a ContentResolver, and returns the provider.
     */
    public static ContentProvider callingPackage(String authority, String packageName) {
        ContentProviderClient client = context().getContentResolver()
                .acquireContentProviderClient(authority);
        ContentProvider provider = client.getLocalContentProvider();
        client.release();
        ((ShadowContentProvider) Shadow.extract(provider)).setCallingPackage(packageName);
        return provider;
    }

    /** Lets the app's own calls reach the provider under the authority. */
    public static ContentProvider ownProvider(String authority) {
        return callingPackage(authority, context().getPackageName());
    }
}
