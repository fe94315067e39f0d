package com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.smartconnect.hostapp.ellis.R;

/**
 * Static tip page on controlling the media player, with no behaviour beyond inflating its layout.
 */
public class UsageTipsControlMediaFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.frag_usage_tips_control_media_player, container, false);
    }
}
