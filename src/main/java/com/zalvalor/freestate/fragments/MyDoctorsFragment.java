/*
 * Hosts a two-tab pager in the doctors menu section: tab 0 lists the patient's own doctors and tab
 * 1 lists all doctors, and both are created with the menu flag set. setupViews rebuilds the pager,
 * adapter and tab icons on the UI thread and returns to currentIndex, which the page listener
 * keeps up to date. A pull-to-refresh therefore recreates both tabs and stays on the tab the user
 * was viewing. onStart wires the account icon to MyAccountFragment and passes the icon to
 * loadImage.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.google.android.material.tabs.TabLayout;

public class MyDoctorsFragment extends MenuFragment {
    MyPagerAdapter adapterViewPager;
    TabLayout tabLayout;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Icons in pager order: index 0 for the my-doctors tab, index 1 for the all-doctors tab.
     */
    int[] imageList = {R.drawable.tab_icon_my_doctor, R.drawable.tab_icon_all_doctor};
    /**
     * Selected page, kept across setupViews calls so that a rebuild returns to it.
     */
    int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_my_doctors, container, false);

        baseInit("", MenuFragment.CURRENT_SECTION.DOCTORS);

        setupViews();
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3);
        // A refresh replaces the whole pager adapter, so both child list fragments are created
        // again.
        swipeRefresh.setOnRefreshListener(() -> {
            setupViews();
        });

        setHeaderTitle();

        return view;
    }

    private void setHeaderTitle() {
        navTitleName.setText(getResources().getString(R.string.doctors));
    }

    void setupViews() {
        parent.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {

                    ViewPager vpPager = (ViewPager) view.findViewById(R.id.viewPagerTab);
                    tabLayout = (TabLayout) view.findViewById(R.id.tabViewTab);
                    tabLayout.setupWithViewPager(vpPager);

                    adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                    vpPager.setAdapter(adapterViewPager);

                    vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageSelected(int i) {
                            currentIndex = i;
                            // Because getItemPosition returns POSITION_NONE, this notify recreates
                            // the page fragments each time a page is selected.
                            if (adapterViewPager != null)
                                adapterViewPager.notifyDataSetChanged();
                            // The icons are set again after the adapter change, because the tabs
                            // are rebuilt from the adapter.
                            setupTabIcons();
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
                    setupTabIcons();
                    final Handler handler = new Handler();
                    // The spinner stops after a fixed one-second delay, not when the child lists
                    // finish loading.
                    handler.postDelayed(() -> {
                        if (swipeRefresh != null && swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                    }, 1000);

                    // Returns to the tab that was selected before the rebuild; it starts at 0.
                    vpPager.setCurrentItem(currentIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupTabIcons() {
        // Tab positions 0 and 1 follow the order in getItem.
        tabLayout.getTabAt(0).setIcon(imageList[0]);
        tabLayout.getTabAt(1).setIcon(imageList[1]);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The account view is looked up and wired in a runnable posted to the main looper, after
        // onStart returns.
        Handler mHandler = new Handler(Looper.getMainLooper());

        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                ImageView account = (ImageView) view.findViewById(R.id.account);

                account.setOnClickListener(v -> {
                    showFragment2(new MyAccountFragment());
                });

                loadImage(account);
            }
        };

        mHandler.post(mRunnable);
    }

    public static class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * getCount, getItem and the two icons all rely on these two pages.
         */
        private static final int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag = null;
            switch (position) {
                case 0:
                    // Both tabs pass true, so their rows go to chat or payment instead of
                    // appointment booking.
                    frag = new MyDoctorListFragment(true);
                    break;
                case 1:
                    frag = new MyAllDoctorListFragment(true);
                    break;
            }
            return frag;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public int getItemPosition(Object item) {
            // Every page is reported as changed, so each notifyDataSetChanged recreates the
            // fragments instead of keeping the old ones.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 is titled "All Doctors".
            String title = "All Doctors";
            if (position == 0)
                title = "My Doctors";

            return title;
        }
    }

}
