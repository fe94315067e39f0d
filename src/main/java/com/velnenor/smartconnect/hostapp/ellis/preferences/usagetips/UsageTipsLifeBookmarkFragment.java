/*
 * Displays the life-bookmark usage tip by inflating its static layout into the container without
 * attaching it; the fragment keeps no state.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.smartconnect.hostapp.ellis.R;

public class UsageTipsLifeBookmarkFragment extends Fragment {

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_usage_tips_life_bookmark, container, false);
    }
}
