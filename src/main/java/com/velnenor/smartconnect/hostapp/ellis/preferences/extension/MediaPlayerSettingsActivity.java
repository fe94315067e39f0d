package com.velnenor.smartconnect.hostapp.ellis.preferences.extension;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.ui.BaseActivity;

/**
 * The activity used to show the settings for a media player extension.
 */
public class MediaPlayerSettingsActivity extends BaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mediacontrol_settings);
        TextView explain = (TextView) findViewById(R.id.media_player_settings_text);

        // The explanation text has the default player's name inserted into its format string.
        explain.setText(String.format(getString(R.string.media_player_explaination),
                getString(R.string.media_controls_default_player)));
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Handler when the Up arrow in the action bar has been selected. When press is detected this
     * activity is finished.
     *
     * @return true if the click has been handled. False if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The Up arrow simply closes this screen and returns to the previous one.
            case android.R.id.home:
                finish();
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }
}
