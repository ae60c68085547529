/*
 * Shows a titled screen whose body is a three-page swipeable pager of doctor notes, attachments
 * and recordings, with a title and an icon on each tab. setupViews rebuilds the pager, its adapter
 * and the tab bar on every onStart and on every pull-to-refresh. currentIndex is updated when a
 * page is selected and carries the chosen tab across those rebuilds. The back control pops the
 * hosting activity's fragment back stack.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.google.android.material.tabs.TabLayout;

public class MyDocumentFragment extends Fragment {
    public TextView navTitleName;
    public View view;
    MainActivity parent;
    SwipeRefreshLayout swipeRefresh;
    MyPagerAdapter adapterViewPager;
    TabLayout tabLayout;
    /**
     * Last selected page, 0 to 2. It lives outside the pager so that a rebuild reopens the same
     * tab instead of page 0.
     */
    int currentIndex = 0;
    /**
     * Tab icons in page order: entry i goes on tab i, so the length and order must match
     * MyPagerAdapter's pages.
     */
    int[] imageList = {
            R.drawable.tab_icon_my_notes,
            R.drawable.tab_icon_my_attachments,
            R.drawable.tab_icon_my_recordings
    };

    public MyDocumentFragment() { }

    public static MyDocumentFragment newInstance() {
        MyDocumentFragment fragment = new MyDocumentFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment assumes its host is MainActivity; the cast throws ClassCastException under
        // any other activity. parent is used later for back navigation and for UI-thread posting.
        parent = (MainActivity) getActivity();
        view = inflater.inflate(R.layout.fragment_my_document, container, false);
        TextView navTitle = view.findViewById(R.id.head_text);
        navTitle.setText(getResources().getString(R.string.my_document));
        swipeRefresh = view.findViewById(R.id.swiperefresh);

        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // A pull rebuilds the whole pager. The spinner is cleared by the delayed task inside
        // setupViews, not here.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupViews();
            }
        });

        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Rebuilds the pager each time the fragment starts, so returning to this screen recreates
        // the adapter and its tabs.
        setupViews();
    }

    /**
     * Swaps the host's content for newFragment through MainActivity.replaceFragmentNoBackstack.
     */
    public void showFragment2(final Fragment newFragment) {
        parent.replaceFragmentNoBackstack(newFragment);
    }

    void setupViews() {
        // The work is posted through the activity so that view changes run on the main thread. Any
        // exception inside is printed and not rethrown.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ViewPager viewPager = view.findViewById(R.id.viewPagerTab);
                    tabLayout = view.findViewById(R.id.tabViewTab);
                    // The pager is linked before the adapter is set, so the TabLayout refills its
                    // tabs when setAdapter runs. This gives one tab per page, titled from
                    // getPageTitle.
                    tabLayout.setupWithViewPager(viewPager);
                    // getChildFragmentManager ties the page fragments to this fragment rather than
                    // to the activity.
                    adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                    viewPager.setAdapter(adapterViewPager);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            currentIndex = i;
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });
                    // Must run after setAdapter, because only then do the three tabs exist for
                    // getTabAt(0..2).
                    setupTabIcons();
                    Handler imageHandler = new Handler();
                    // Clears the refresh spinner one second after the rebuild. When setupViews is
                    // called from onStart the spinner is not refreshing, so this does nothing.
                    imageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(swipeRefresh != null && swipeRefresh.isRefreshing()){
                                swipeRefresh.setRefreshing(false);
                            }
                        }
                    }, 1000);
                    // Restores the remembered page: if the user was on Recordings (2), the new
                    // pager opens there.
                    viewPager.setCurrentItem(currentIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Supplies three pages in fixed order: doctor notes, attachments, recordings. getItem creates
     * a new fragment instance each time it is called.
     */
    public static class MyPagerAdapter extends FragmentPagerAdapter {
        private static int NUM_ITEMS = 3;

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
            switch (position) {
                case 0:
                    return new DoctorNotesFragment();
                case 1:
                    return new MyAttachmentsFragment();
                case 2:
                    return new MyRecordingsFragment();
                // Positions outside 0 to 2 yield null; getCount keeps the pager within that range.
                default:
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            String pageTitle = "";
            switch (position) {
                case 0:
                    pageTitle = "Doctor Notes";
                    break;
                case 1:
                    pageTitle = "Attachments";
                    break;
                // Any position other than 0 or 1, including 2, is titled Recordings.
                default:
                    pageTitle = "Recordings";
                    break;
            }
            return pageTitle;
        }
    }

    /**
     * Assumes three tabs exist. getTabAt returns null for an index with no tab, and setIcon would
     * then throw.
     */
    private void setupTabIcons() {
        tabLayout.getTabAt(0).setIcon(imageList[0]);
        tabLayout.getTabAt(1).setIcon(imageList[1]);
        tabLayout.getTabAt(2).setIcon(imageList[2]);
    }
}
