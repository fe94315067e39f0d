package com.velnenor.smartconnect.hostapp.ellis.preferences.usagetips;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.velnenor.smartconnect.hostapp.ellis.R;
import com.velnenor.smartconnect.hostapp.ellis.analytics.GoogleAnalyticsManager;
import com.velnenor.smartconnect.hostapp.ellis.preferences.MainPreferences;
import com.velnenor.smartconnect.hostapp.library.utils.HostAppLog;

/**
 * Fragment that will be used as parent within the PreferenceActivity.
 * Is used to display the child fragment UsageTipsMainFragment and if needed other
 * Child fragments for example when view pager like use is needed.
 */
public class UsageTipsParentFragment extends PreferenceFragment implements
  ViewPager.OnPageChangeListener{

  /**
   * The page constants are both pager positions and indexes into mPageIndicators, so they must
   * stay 0..NUM_PAGES-1 with no gaps.
   */
  private static final int NUM_PAGES = 5;
  private static final int MAIN_PAGE = 0;
  private static final int DAY_MODE_PAGE = 1;
  private static final int NIGHT_MODE_PAGE = 2;
  private static final int LIFE_BOOKMARK_PAGE = 3;
  private static final int CONTROL_MEDIA_PAGE = 4;

  private PreferenceActivity mActivity;
  private ViewPager mViewPager;
  private ImageView[] mPageIndicators = new ImageView[NUM_PAGES];

  /**
   * Needed to report screen change to google analytics
   */
  private GoogleAnalyticsManager mGoogleAnalyticsManager;

  private int mMenuDepth;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // mActivity is set in onAttach, which the framework runs before onCreate, so it is non-null
    // here.
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      mActivity instanceof MainPreferences) {
      /*
         The menu depth needs be calculated on Oreo device and its used to know how many
         back ward navigations from current activity we have
       */
      mMenuDepth = ((MainPreferences)mActivity).getMenuDepth();
    }
    // Only in single-pane mode does this fragment contribute to the options menu; in multi-pane
    // mode the menu callbacks are not used.
    setHasOptionsMenu(!mActivity.onIsMultiPane());
    mGoogleAnalyticsManager = GoogleAnalyticsManager.getInstance(mActivity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.frag_usage_tips, container, false);

    // Child fragment manager so the page fragments belong to this fragment and are removed with
    // it.
    UsageTipsAdapter useTipsPagerAdapter = new UsageTipsAdapter(getChildFragmentManager());
    mViewPager = (ViewPager) view.findViewById(R.id.usage_tips_pager);

    // Indicator order must match the page constants; updatePageIndicator fills the slot at the
    // selected position.
    mPageIndicators[MAIN_PAGE] = (ImageView) view.findViewById(R.id.usage_tips_page_indicator_one);
    mPageIndicators[DAY_MODE_PAGE] = (ImageView) view.findViewById(R.id.usage_tips_page_indicator_two);
    mPageIndicators[NIGHT_MODE_PAGE] = (ImageView) view.findViewById(R.id.usage_tips_page_indicator_three);
    mPageIndicators[LIFE_BOOKMARK_PAGE] = (ImageView) view.findViewById(R.id.usage_tips_page_indicator_four);
    mPageIndicators[CONTROL_MEDIA_PAGE] = (ImageView) view.findViewById(R.id.usage_tips_page_indicator_five);

    mViewPager.setAdapter(useTipsPagerAdapter);

    // Without this listener the indicators never change after the first layout.
    mViewPager.setOnPageChangeListener(this);

    return view;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // A lower current depth than the one recorded at creation means another screen is on top, so
      // this fragment leaves the menu and title alone.
      if (mActivity instanceof MainPreferences
        && ((MainPreferences)mActivity).getMenuDepth() < mMenuDepth) {
        return;
      }
      // On Oreo the action bar title is set here when not in multi pane mode.
      if (!mActivity.onIsMultiPane()) {
        mActivity.getActionBar().setTitle(R.string.usage_tips);
      }
    }
    // Clears any items so the usage tips screen shows an empty options menu.
    menu.clear();
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
      mActivity instanceof MainPreferences) {
      // Same depth check as in onCreateOptionsMenu, so a covered fragment does not prepare the
      // menu.
      if (((MainPreferences)mActivity).getMenuDepth() < mMenuDepth) {
        return;
      }
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must be a PreferenceActivity, otherwise this cast throws ClassCastException.
    mActivity = (PreferenceActivity) activity;
    // Up navigation is shown only in single-pane mode, matching the options menu rule in onCreate.
    mActivity.getActionBar().setDisplayHomeAsUpEnabled(!mActivity.onIsMultiPane());
  }

  /**
   * Used to make sure that when fragment is detached we note it in GA analytics.
   */
  @Override
  public void onDetach() {
    String screenName;
    // Reports the page the user was on when leaving, mapped from the pager position to its
    // analytics screen name.
    switch (mViewPager.getCurrentItem()) {
      case MAIN_PAGE:
        screenName = "Usage Tips: Button Interaction";
        break;
      case DAY_MODE_PAGE:
        screenName = "Usage Tips: Day Mode";
        break;
      case NIGHT_MODE_PAGE:
        screenName = "Usage Tips: Night Mode";
        break;
      case LIFE_BOOKMARK_PAGE:
        screenName = "Usage Tips: Life Bookmark";
        break;
      case CONTROL_MEDIA_PAGE:
        screenName = "Usage Tips: Media Player";
        break;
      default:
        screenName = null;
        HostAppLog.d("UsageTipsParentFragment->onDetach: Unknown screen name not reporting to Google Analytics");
    }
    // A null name from an unknown position is skipped, so nothing is pushed for it.
    if(!TextUtils.isEmpty(screenName)) {
      mGoogleAnalyticsManager.pushUsageTipsScreen(screenName);
    }
    super.onDetach();
  }

  /*
     Method that helps updating the page indicator.
     Each index represents a corresponding Fragment
     Index -> fragment mapping:
          0 -> UsageTipsMainFragment
          1 -> UsageTipsDayFragment
          2 -> UsageTipsNightFragment
          3 -> UsageTipsLifeBookmarkFragment
          4 -> UsageTipsControlMediaFragment
   */
  public void updatePageIndicator(int pageNumber) {
    // Resets every bullet to the outline first so only one is ever filled.
    for (ImageView pageIndicator : mPageIndicators) {
      pageIndicator.setImageResource(R.drawable.bullet_outline);
    }

    // Positions at or past the array length leave all bullets outlined instead of throwing; a
    // negative position still throws.
    if (pageNumber < mPageIndicators.length) {
      mPageIndicators[pageNumber].setImageResource(R.drawable.bullet_filled);
    }

  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    updatePageIndicator(position);
  }

  /**
   * Whenever the pager leaves SCROLL_STATE_IDLE, the layer type of all page views
   * is reset to none.
   */
  @Override
  public void onPageScrollStateChanged(int scrollState) {
    // Only while dragging or settling; when the pager returns to idle nothing is changed.
    if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
      int pageCount = mViewPager.getChildCount();
      for (int page = 0; page < pageCount; page++) {
        View pageLayout = mViewPager.getChildAt(page);
        pageLayout.setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }
  }

  /**
   * Pager Adapter that will help adapting correct fragment to the view pager
   * using correct index
   */
  private static class UsageTipsAdapter extends FragmentStatePagerAdapter {

    /**
     * A state adapter may destroy off-screen page fragments and rebuild them through getItem, so
     * pages must not keep state that only lives in fields.
     */
    public UsageTipsAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    /**
     * Mapping for the index in pager to the corresponding Fragment.
     * @param pageNum The number for the fragment to retrieve
     * @return The fragment that will be used
     */
    @Override
    public Fragment getItem(int pageNum) {
      Fragment fragment;
      switch (pageNum) {
        case MAIN_PAGE:
          fragment = new UsageTipsMainFragment();
          break;
        case DAY_MODE_PAGE:
          fragment = new UsageTipsDayFragment();
          break;
        case NIGHT_MODE_PAGE:
          fragment = new UsageTipsNightFragment();
          break;
        case LIFE_BOOKMARK_PAGE:
          fragment = new UsageTipsLifeBookmarkFragment();
          break;
        case CONTROL_MEDIA_PAGE:
          fragment = new UsageTipsControlMediaFragment();
          break;
        default:
          // Unknown positions fall back to the main page so the pager always gets a fragment.
          fragment = new UsageTipsMainFragment();
      }
      return fragment;
    }

    @Override
    public int getCount() {
      // Must equal the indicator count and the number of cases in getItem.
      return NUM_PAGES;
    }
  }
}
