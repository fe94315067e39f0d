/*
 * Lets the user pick one media-control extension from a single-choice dialog and passes the pick
 * to the target fragment. onCreate builds a name-sorted list of supported extensions with a
 * trailing "none" entry and works out which row starts checked. onCreateDialog wraps that list in
 * an AlertDialog whose Done button reads the checked row back from the ListView.
 * mCurrentSelectedPosition is shared by the dialog's click listener, the adapter's getView and
 * onSaveInstanceState, so the check mark survives redraws and rotation. mActivity is set in
 * onAttach, which the fragment lifecycle runs before onCreate, and is cleared in onDetach.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.extension.EllisExtensionManager;
import com.velnenor.smartconnect.hostapp.ellis.ui.CheckableLinearLayout;
import com.velnenor.smartconnect.hostapp.ellis.utils.Utils;
import com.velnenor.smartconnect.hostapp.library.extensions.Extension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectActiveExtensionDialog extends DialogFragment{

    public static final String TAG = SelectActiveExtensionDialog.class
            .getSimpleName();

    private static final String CURRENT_POSITION_KEY = "current_position_key";

    private Activity mActivity;

    private ExtensionAdapter mExtensionAdapter;

    /**
     * Index of the checked row in the adapter list; it is -1 when nothing matches, which leaves
     * every row unchecked.
     */
    private int mCurrentSelectedPosition;

    private GoogleAnalyticsManager mGoogleAnalyticsManager;

    public static SelectActiveExtensionDialog getInstance() {
        return new SelectActiveExtensionDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGoogleAnalyticsManager = GoogleAnalyticsManager.getInstance(mActivity);

        // Copied into a new ArrayList so it can be sorted and have the "none" entry appended
        // without touching the manager's list.
        List<Extension> extensionList = new ArrayList<>(EllisExtensionManager
                .getInstance(mActivity)
                .getSupportedExtensions(true));

        // Case-insensitive sort by display name, so "alpha" and "Beta" order as alpha, Beta rather
        // than Beta, alpha.
        Collections.sort(extensionList, new Comparator<Extension>() {
            @Override
            public int compare(Extension ext1, Extension ext2) {
                return ext1.getName(mActivity).compareToIgnoreCase(ext2.getName(mActivity));
            }
        });


        // Add none extension
        Extension none = new Extension(getString(R.string.extension_none_package_name)
                , null
                , getString(R.string.media_controls_none)
                , R.drawable.none_icon
                , null);

        // Added after the sort, so "none" always sits at the end of the list whatever its name.
        extensionList.add(none);

        mExtensionAdapter = new ExtensionAdapter(mActivity, R.layout.extension_item, extensionList);

        // A restored position wins over the stored setting, so a pick made before rotation but not
        // yet confirmed is kept.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(CURRENT_POSITION_KEY);
        } else {
            String packageName = Utils.getActiveExtensionPackageName(mActivity);
            // A stub carrying only the package name; indexOf finds a row only if Extension's
            // equality matches this stub to a list entry, and otherwise yields -1.
            Extension tmpExtension = new Extension(packageName, null, null, 0, null);
            mCurrentSelectedPosition = extensionList.indexOf(tmpExtension);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.media_controls_active_media);
        builder.setSingleChoiceItems(mExtensionAdapter,
                mCurrentSelectedPosition, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Redraws the rows so getView moves the check mark to the tapped row; the
                        // choice is only applied when Done is pressed.
                        mCurrentSelectedPosition = which;
                        mExtensionAdapter.notifyDataSetChanged();

                    }
        });

        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                AlertDialog alertDialog = (AlertDialog) dialog;
                ListView listView = alertDialog.getListView();
                ExtensionsListFragment extensionsListFragment =
                        (ExtensionsListFragment) getTargetFragment();

                // Without a list or a target fragment there is nowhere to deliver the choice, so
                // the dialog just closes.
                if (listView == null || extensionsListFragment == null) {
                    dismiss();
                    return;
                }

                // With no checked row this is -1, and getItemAtPosition returns null for a
                // negative position, so nothing is selected or logged.
                int position = listView.getCheckedItemPosition();
                Extension extension = (Extension) listView.getItemAtPosition(position);

                if (extension != null) {

                    extensionsListFragment.selectApplication(extension.mPackageName);
                    mGoogleAnalyticsManager
                            .pushExtensionSelectedEvent(extension.mPackageName);
                }
                dismiss();
            }
        });

        // A null listener still lets the button close the dialog, discarding any change.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }

    private class ExtensionAdapter extends ArrayAdapter<Extension>{

        private ExtensionAdapter(Context context, int resource, List<Extension> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Reports every row, including "none", as clickable.
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            if (convertView == null) {
                // The cast further down needs this layout's root to be a CheckableLinearLayout.
                convertView = mActivity.getLayoutInflater().inflate(R.layout.extension_item,
                        parent,
                        false);

                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.title);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                // The holder cached in the tag lets recycled rows skip the findViewById lookups.
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Extension extension = getItem(position);
            viewHolder.titleView.setText(extension.getName(mActivity));
            viewHolder.iconView.setImageDrawable(extension.getIcon(mActivity));

            ((CheckableLinearLayout) convertView)
                    .setChecked(position == mCurrentSelectedPosition);

            return convertView;
        }

        public class ViewHolder {
            public TextView titleView;
            public ImageView iconView;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the unconfirmed pick so onCreate restores it instead of re-reading the stored
        // active extension.
        outState.putInt(CURRENT_POSITION_KEY, mCurrentSelectedPosition);
    }
}
