/*
 * Hosts a two-tab pager of doctor lists: page 0 shows MyDoctorListFragment and page 1 shows
 * MyAllDoctorListFragment. setupViews builds a new pager adapter each time the fragment starts and
 * each time the user pulls to refresh. The selected page is kept in currentIndex so that each
 * rebuild returns to it. Because the adapter reports POSITION_NONE, every notifyDataSetChanged on
 * a page change makes the pager recreate its pages.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class DoctorListTabFragment extends Fragment {
    public View view;
    public TextView navTitleName;
    SwipeRefreshLayout swipeRefresh;
    MainActivity parent;
    /**
     * Last page selected; set in onPageSelected and restored at the end of each setupViews.
     */
    int currentIndex = 0;
    MyPagerAdapter adapterViewPager1;

    DoctorListTabFragment listTabFragment;

    int[] imageList1 = {R.drawable.tab_icon_my_doctor, R.drawable.tab_icon_all_doctor};

    TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        parent = (MainActivity) getActivity();

        view = inflater.inflate(R.layout.fragment_doctor_list_tab, container, false);
        ((TextView) view.findViewById(R.id.head_text)).setText(getResources().getString(R.string.doctors));
        listTabFragment = new DoctorListTabFragment();


        /*refreshing data*/
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2,
                R.color.refresh_progress_3);

        // A pull-to-refresh rebuilds the whole pager rather than reloading the current page alone.
        swipeRefresh.setOnRefreshListener(() -> {
            setupViews();
        });

        view.findViewById(R.id.head_back).setOnClickListener(view -> {
            parent.getSupportFragmentManager().popBackStack();
        });
        return view;
    }

    public void onStart() {
        super.onStart();
        // Running here rather than in onCreateView rebuilds the pages whenever the fragment
        // becomes visible again.
        setupViews();
    }

    public void showFragment2(final Fragment fragment) {
        parent.replaceFragmentNoBackstack(fragment);
    }

    void setupViews() {
        // The work is posted to the UI thread through the activity, and any exception during setup
        // is only printed.
        parent.runOnUiThread(() -> {
            try {
                ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPagerTab);

                tabLayout = (TabLayout) view.findViewById(R.id.tabViewTab);
                tabLayout.setupWithViewPager(viewPager);

                // Uses the child fragment manager so the pages are owned by this fragment and not
                // by the activity.
                adapterViewPager1 = new MyPagerAdapter(this.getChildFragmentManager());
                viewPager.setAdapter(adapterViewPager1);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        currentIndex = position;
                        if (adapterViewPager1 != null) {
                            // With POSITION_NONE this recreates the pages and repopulates the
                            // tabs, which drops their icons until setupTabIcons runs again.
                            adapterViewPager1.notifyDataSetChanged();
                        }
                        setupTabIcons();
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                setupTabIcons();

                // The refresh spinner is stopped after 1000 ms whether or not the pages have
                // finished loading.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
                                    swipeRefresh.setRefreshing(false);
                                }
                            }
                        }, 1000);
                viewPager.setCurrentItem(currentIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void setupTabIcons() {
        // Assumes exactly two tabs exist; getTabAt returns null for a missing index, so fewer tabs
        // would throw here.
        tabLayout.getTabAt(0).setIcon(imageList1[0]);
        tabLayout.getTabAt(1).setIcon(imageList1[1]);
    }

    public static class MyPagerAdapter extends FragmentStatePagerAdapter {
        private static final int NUM_ITEMS = 2;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {

            // Position 1 is the all-doctors page; 0 and any other value give the my-doctors page.
            switch (position) {
                case 1:
                    return new MyAllDoctorListFragment(); // fragment to be shown
                default:
                    return new MyDoctorListFragment(); // fragment to be shown
            }
        }


        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return "My Doctors";
            } else {
                return "All Doctors";
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Marks every page as changed so the pager discards and recreates them on each
            // notifyDataSetChanged.
            return POSITION_NONE;
        }
    }
}
