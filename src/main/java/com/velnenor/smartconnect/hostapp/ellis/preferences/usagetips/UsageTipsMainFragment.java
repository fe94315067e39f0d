/*
 * Inflates the main usage-tips page and fills its press-button header and subtitle from format
 * strings that each take the app name as their argument.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;

public class UsageTipsMainFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View legacyRootView = inflater.inflate(R.layout.frag_usage_tips_main, container, false);

        // Both lookups assume the layout holds TextViews with these ids; a missing id would give
        // null and setText would throw.
        TextView pressButtonHeaderTextView = (TextView) legacyRootView.findViewById(R.id.usage_tips_press_button_header);
        pressButtonHeaderTextView.setText(getString(R.string.usage_tips_short_press_text, getString(R.string.app_name)));

        TextView pressButtonSubtitleTextView = (TextView) legacyRootView.findViewById(R.id.usage_tips_press_button_subtitle);
        pressButtonSubtitleTextView.setText(getString(R.string.usage_tips_short_press, getString(R.string.app_name)));

        return legacyRootView;
    }
}
