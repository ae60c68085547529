/*
 * Shows a two-page pager of payment details and billing history under a tab strip, with a
 * pull-to-refresh that rebuilds it. onCreateView inflates the layout, wires the swipe listener and
 * sets the header. setupViews then runs on each onStart and each refresh, posting to the UI thread
 * to attach a fresh adapter, the tab icons and the profile image click. currentIndex is shared
 * between the page listener and setupViews, so a rebuild reopens the page last selected.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.google.android.material.tabs.TabLayout;

public class PaymentInfoFragment extends MenuFragment {
    BillingInfoFragment billingInfoFragment;
    PaymentInfoFragment paymentFragment;
    SwipeRefreshLayout swipeRefresh;
    TabLayout tabLayout;
    boolean loading = false;
    FragmentPagerAdapter adapterViewPager;
    /**
     * Last page selected in the pager. The page-change listener writes it and the end of
     * setupViews reads it, so a refresh or restart lands back on that page instead of page 0.
     */
    int currentIndex = 0;

    @Override
    public void onStart() {
        super.onStart();
        setupViews();
    }

    private void setHeaderTitle() {
        String values = getResources().getString(R.string.payment_info);
        navTitleName.setText(values);
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fixed at 2. getItem and getPageTitle only have real cases for positions 0 and 1, and
         * setupTabIcons reads tabs 0 and 1.
         */
        private static int NUM_ITEMS = 2;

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
                    return new PaymentDetailsFragment(); // fragment for page 1
                case 1:
                    return new BillingInfoFragment();
                default:
                    // Not reached while getCount returns 2.
                    return null;
            }
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0, not only 1, gets the billing title.
            if (position == 0)
                return "Payment Info";
            return "Billing History";
        }

    }

    void setupViews() {
        // The whole rebuild runs on the UI thread. Any exception, such as a missing view, is
        // printed and the rest of the rebuild is skipped.
        parent.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ViewPager vpPager = (ViewPager) view.findViewById(R.id.vpPager);
                    ImageView profileImage = (ImageView) view.findViewById(R.id.account);
                    profileImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showFragment2(new MyAccountFragment());
                        }
                    });
                    loadImage(profileImage);

                    tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
                    // The tab layout fills its tabs from the adapter once it is set, which is why
                    // setupTabIcons only runs after setAdapter below.
                    tabLayout.setupWithViewPager(vpPager);
                    adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
                    vpPager.setAdapter(adapterViewPager);

                    vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {
                            currentIndex = position;
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    setupTabIcons();
                    // After 1000 ms, stops the refresh spinner only if it is still spinning,
                    // whether or not anything new loaded.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (swipeRefresh != null && swipeRefresh.isRefreshing())
                                swipeRefresh.setRefreshing(false);
                        }
                    }, 1000);
                    // Restores the page from currentIndex. For example, after the user moved to
                    // Billing History (1), a pull-to-refresh reopens page 1 rather than page 0.
                    vpPager.setCurrentItem(currentIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * One icon per tab, in the same order as the adapter's pages.
     */
    int[] imageList = {R.drawable.tab_icon_payment_info, R.drawable.tab_icon_billing_history};

    private void setupTabIcons() {
        // getTabAt gives null if the tab does not exist yet. setIcon would then throw, and the
        // catch in setupViews prints it.
        TabLayout.Tab tabOne = tabLayout.getTabAt(0);
        tabOne.setIcon(imageList[0]);
        final TabLayout.Tab tabTwo = tabLayout.getTabAt(1);
        tabTwo.setIcon(imageList[1]);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_payment_info, container, false);
        billingInfoFragment = new BillingInfoFragment();
        paymentFragment = new PaymentInfoFragment();
        baseInit("", CURRENT_SECTION.PAYMENT);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
        // Pulling down rebuilds the pager through setupViews, which also stops the spinner a
        // second later.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupViews();
            }
        });
        setHeaderTitle();
        return view;

    }
}
