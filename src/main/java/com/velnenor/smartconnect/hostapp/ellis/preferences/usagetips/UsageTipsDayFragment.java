/*
 * Shows the day-mode usage tip with an animated image. onCreateView inflates the layout and clears
 * the loaded flag; each onStart, until a load succeeds, starts an AsyncTask that reads the
 * animation drawable off the main thread. The task's result step, on the main thread, puts the
 * drawable into the current ImageView, starts it and marks it loaded.
 */
package com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.smartconnect.hostapp.ellis.R;

import java.lang.ref.WeakReference;

public class UsageTipsDayFragment extends Fragment {

    private Activity mActivity;
    private ImageView mImageView;
    /**
     * Set only after the animation is shown; reset with each new view, which starts without a
     * drawable.
     */
    private boolean animationLoaded = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View legacyRootView =
                inflater.inflate(R.layout.frag_usage_tips_day_mode, container, false);
        mImageView = (ImageView) legacyRootView.findViewById(R.id.usage_tips_day_mode_image);
        animationLoaded = false;
        return legacyRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!animationLoaded) {
            AnimationLoader async = new AnimationLoader(mActivity);
            async.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    private class AnimationLoader extends AsyncTask<Void, Void, Void> {

        private AnimationDrawable mDrawable;
        /**
         * If the activity has been collected the task loads nothing, onPostExecute skips, and the
         * flag stays false so the next onStart tries again.
         */
        private final WeakReference<Context> mContextRef;

        public AnimationLoader(Context context) {
            mContextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Context context = mContextRef.get();
            if (context != null) {
                mDrawable = (AnimationDrawable) context.getResources().
                        getDrawable(R.drawable.usage_tips_day_mode_animation);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Writes to the enclosing fragment's current ImageView and flag, since this inner
            // class is not static.
            if (mDrawable != null && mImageView != null) {
                mImageView.setImageDrawable(mDrawable);
                mDrawable.start();
                animationLoaded = true;
            }
        }
    }
}
