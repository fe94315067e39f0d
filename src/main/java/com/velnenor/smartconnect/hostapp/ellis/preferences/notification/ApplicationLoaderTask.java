/*
 * Builds, off the UI thread, the list of launchable apps shown on the notification settings
 * screen. doInBackground queries launcher activities, sorts them by display name, drops packages
 * named in the forbidden_packages resource and marks each item selected if its package is in the
 * stored selection. onPostExecute then hands the list to the listener on the UI thread. A package
 * with several launcher activities yields one item per activity.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.notification;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import com.velnenor.smartconnect.hostapp.ellis.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ApplicationLoaderTask extends AsyncTask<Void, Void, List<ApplicationItem>> {

    public interface OnLoadAppListCompleteListener {
        void onLoadAppListCompleteListener(List<ApplicationItem> result);
    }

    /**
     * Shared static query for activities with the MAIN action and LAUNCHER category, that is, apps
     * with a home-screen entry.
     */
    private static final Intent QUERY_INTENT = new Intent(Intent.ACTION_MAIN);

    static {
        QUERY_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private final Context mContext;

    private final PackageManager mPackageManager;

    private OnLoadAppListCompleteListener mListener;

    public ApplicationLoaderTask(Context context, OnLoadAppListCompleteListener listener) {
        mContext = context;
        mPackageManager = context.getPackageManager();
        mListener = listener;
    }

    @Override
    protected List<ApplicationItem> doInBackground(Void... params) {

        List<ResolveInfo> installedAppList = mPackageManager.queryIntentActivities(QUERY_INTENT, 0);
        Collections.sort(installedAppList,
                new ResolveInfo.DisplayNameComparator(mPackageManager));

        List<String> selectedPkgList = NotificationsUtils.getSelectedPackageList(mContext);

        ArrayList<ApplicationItem> appList = new ArrayList<>();
        List<String> forbiddenPkgList = Arrays.asList(
                mContext.getResources().getStringArray(R.array.forbidden_packages));

        for (ResolveInfo resolveInfo : installedAppList) {

            // Stops early on cancel; the partial list is not delivered, because AsyncTask runs
            // onCancelled instead of onPostExecute.
            if (isCancelled()) {
                break;
            }

            if (!forbiddenPkgList.contains(resolveInfo.activityInfo.packageName)) {
                boolean selected = selectedPkgList.contains(resolveInfo.activityInfo.packageName);

                appList.add(new ApplicationItem(resolveInfo.activityInfo.packageName,
                        resolveInfo.loadLabel(mPackageManager).toString(),
                        resolveInfo.loadIcon(mPackageManager),
                        selected));
            }
        }

        return appList;
    }

    @Override
    protected void onPostExecute(List<ApplicationItem> result) {
        if (mListener != null) {
            mListener.onLoadAppListCompleteListener(result);
        }
    }

    @Override
    protected void onCancelled() {
        // Drops the listener so a cancelled task keeps no reference to the fragment.
        mListener = null;
    }

}
