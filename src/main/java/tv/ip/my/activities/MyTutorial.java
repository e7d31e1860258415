/*
 * Shows a four-page swipeable tutorial and records that it was seen. A ViewPager is fed by an
 * inner FragmentPagerAdapter that maps each position to a TutorialFragment layout. A row of small
 * ImageView dots shows the selected page through each dot's enabled state. A page-change listener
 * keeps the dots and the close button's label in step with the pager. The close button stores a
 * "tutorial_viewed" flag in the app preferences before finishing, while Back only steps to the
 * previous page.
 */
package tv.ip.my.activities;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import tv.ip.my.R;
import tv.ip.my.controller.AppController;
import tv.ip.my.controller.AppSettings;
import tv.ip.my.fragments.TutorialFragment;

public class MyTutorial extends MyBaseActivity {
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private Button mBtnClose;
    private ViewGroup mPageIndicatorContainer;
    /**
     * Sets the adapter's page count, the number of indicator dots created and the index of the
     * final page, so all three agree as long as this one value is used.
     */
    private final int TOTAL_PAGES = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        needRegisteredUser = false;
        super.onCreate(savedInstanceState);

        mReconnectOnForeground = false;
        setContentView(R.layout.activity_tutorial);

        ImageView bottomScreenGradient = findViewById(R.id.bottom_screen_gradient);
        if (bottomScreenGradient != null) {
            // View.setBackground exists from API 16; older devices fall back to
            // setBackgroundDrawable with the same gradient.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                bottomScreenGradient.setBackground(AppController.getGradient(this));
            } else {
                bottomScreenGradient.setBackgroundDrawable(AppController.getGradient(this));
            }
        }

        // Window.setStatusBarColor is only available from API 21, so earlier versions keep the
        // default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(AppController.getColor(this, R.color.mainColor));

        mBtnClose = findViewById(R.id.btn_close);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        mPageIndicatorContainer = findViewById(R.id.page_indicator_container);
        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Dots are looked up by child index, so this relies on the container's first
                // TOTAL_PAGES children being the indicator views added at the end of onCreate;
                // only the dot matching position ends up enabled.
                for (int i = 0; i < TOTAL_PAGES; i++) {
                    ImageView page = (ImageView) mPageIndicatorContainer.getChildAt(i);
                    if (i == position)
                        page.setEnabled(true);
                    else
                        page.setEnabled(false);

                    // On the last page (position 3 with four pages) the button shows the
                    // final-page label and every earlier page shows the skip label, so the same
                    // close() action reads as either skipping or finishing.
                    if (position == (TOTAL_PAGES - 1)) {
                        mBtnClose.setText("Começar");
                    } else {
                        mBtnClose.setText("Pular e começar");
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        for (int i = 0; i < TOTAL_PAGES; i++) {
            ImageView indicatorImg = new ImageView(this);
            indicatorImg.setImageResource(R.drawable.ic_page_indicator);

            // Sizes are given in dp and scaled by screen density: at density 2.0 each dot is 20 by
            // 20 pixels with 16-pixel margins, at 1.5 it is 15 by 15 with 12-pixel margins, with
            // fractions truncated by the cast.
            float dpi = getResources().getDisplayMetrics().density;
            int pageIndicatorWidth = (int) (10 * dpi);
            int pageIndicatorHeight = (int) (10 * dpi);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageIndicatorWidth, pageIndicatorHeight);

            int margin = (int) (8 * dpi);

            params.setMargins(margin, margin, margin, margin);
            indicatorImg.setLayoutParams(params);
            // only the first indicator starts selected
            indicatorImg.setEnabled(true);
            if (i > 0) indicatorImg.setEnabled(false);
            mPageIndicatorContainer.addView(indicatorImg);
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves one page left, and on the first page it is consumed without calling super, so
        // the tutorial can only be left through the close button.
        if (mPager.getCurrentItem() > 0)
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    private void close() {
        SharedPreferences.Editor editor = getSharedPreferences(AppSettings.PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("tutorial_viewed", true);
        editor.apply();
        finish();
    }

    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 each get their own tutorial layout, and getCount keeps the pager
            // within these positions.
            switch (position) {
                case 0:
                    return TutorialFragment.newInstance(R.layout.fragment_tutorial_1);
                case 1:
                    return TutorialFragment.newInstance(R.layout.fragment_tutorial_2);
                case 2:
                    return TutorialFragment.newInstance(R.layout.fragment_tutorial_3);
                case 3:
                    return TutorialFragment.newInstance(R.layout.fragment_tutorial_4);
                default:
                    return TutorialFragment.newInstance(R.layout.fragment_tutorial_1);
            }
        }


        @Override
        public int getCount() {
            return TOTAL_PAGES;
        }
    }

}
