/*
 * Shows the vitals screen: a header, pull-to-refresh and a two-tab pager with My Vitals and
 * Alerts. onCreateView sets up the base menu, back button and refresh listener. setupViews runs
 * from onStart and from each pull-to-refresh and rebuilds the pager adapter each time.
 * currentIndex records the selected tab so a rebuild returns to it. onStart also wires the account
 * icon to open MyAccountFragment and loads its image.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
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
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.helpers.ARHTTPClient;
import com.google.android.material.tabs.TabLayout;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientVitalsFragment extends MenuFragment {


    //-- hosting activity
    MainActivity parent;

    SwipeRefreshLayout swipeRefresh;
    TabLayout tabLayout;

    FragmentPagerAdapter adapterViewPager;

    String _userId;
	
	boolean loading = false;
	
	/**
	 * Last selected pager position, written by onPageSelected and reapplied at the end of each
	 * setupViews run; starts on My Vitals (0).
	 */
	int currentIndex = 0;

    /**
     * Inflate the view and setup any user actions (click, changes, etc.)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        //-- inflate the view
        view = inflater.inflate(R.layout.fragment_patient_vitals, container, false);

        // Registers the screen under the MYVITALS menu section with an empty title; setHeaderTitle
        // sets the real title afterwards.
        baseInit("", CURRENT_SECTION.MYVITALS);

        //-- initialize hosting activity
        parent = (MainActivity)getActivity();

        ( view.findViewById(R.id.head_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.getSupportFragmentManager().popBackStack();
            }
        });


        swipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);

        // A refresh rebuilds the pager; the spinner is stopped by the delayed runnable in
        // setupViews, not by any load finishing.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setupViews();
            }
        });

        setHeaderTitle();

        return view;
    }



    @Override
    public void onStart() {
        super.onStart();

        // Running here rather than in onCreateView rebuilds the tabs every time the fragment
        // becomes visible again.
        setupViews();

        // Posted to the main looper, so the account icon is wired on a later main-thread pass
        // rather than inside onStart itself.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                ImageView account = (ImageView)view.findViewById(R.id.account);
                account.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragment2(new MyAccountFragment());
                    }
                });

                loadImage(account);
            }
        });
    }
	
	/**
	 * Delegates to loadImage2 with the arguments swapped into its order.
	 */
	private void downloadImage(String link, final ImageView imgv)
	{
        loadImage2(imgv, link);
	}

    /**
     * Asks the server for a download URL for file id, then loads that URL into imgv, but only when
     * result is "success" and data.url is present.
     */
    private void getAvatar(String id, final ImageView imgv)
    {
        RequestParams rp = new RequestParams();
        ARHTTPClient.get("file/"+id+"/download", rp, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.w("rsp",response.toString());
                String result = "";
                try {
                    result = response.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(result.equalsIgnoreCase("success")) {
                    String url = "";

                    try {
                        JSONObject tmp = response.getJSONObject("data");
                        url = tmp.getString("url");
                        downloadImage(url, imgv);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Failures leave the image view unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable,
                                  JSONObject errorResponse)
                   {

            }
        });
    }
	
    void setupViews() {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        parent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewPager vpPager = (ViewPager) view.findViewById(R.id.vpPager);
                tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
                tabLayout.setupWithViewPager(vpPager);

                // Child fragment manager, because the page fragments are nested inside this
                // fragment.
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

                // Must follow setAdapter: the TabLayout builds its tabs from the adapter, so
                // getTabAt would return null before that.
                setupTabIcons();
                final Handler handler = new Handler();
                // Fixed one-second delay before the refresh spinner is stopped, if it is still
                // showing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (swipeRefresh != null && swipeRefresh.isRefreshing())
                            swipeRefresh.setRefreshing(false);
                    }
                }, 1000);
                // Restores the tab selected before the rebuild; for example, after switching to
                // Alerts (1) and pulling to refresh, the pager opens on Alerts again.
                vpPager.setCurrentItem(currentIndex);
            }
        });
    }

    private void setHeaderTitle() {
        navTitleName.setText(getResources().getString(R.string.vitals));
    }

    /**
     * Icons by tab index: 0 for My Vitals, 1 for Alerts.
     */
    int[] imageList = new int[]{
            R.drawable.tab_icon_my_vitals,
            R.drawable.tab_icon_my_vitals_alert
    };

    private void setupTabIcons() {
        // Assumes both tabs exist, which holds while the adapter reports two pages.
        tabLayout.getTabAt(0).setIcon(imageList[0]);
        tabLayout.getTabAt(1).setIcon(imageList[1]);
    }
	
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 2;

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
            // Only positions 0 and 1 are requested while getCount returns 2, so the null branch is
            // not reached.
            switch (position) {
                case 0:
                    return new MyVitalsFragment();
                case 1:
                    return new ThreshholdsFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
             // Any position other than 0 is titled "Alerts".
             if (position == 0) {
                 return "My Vitals";
             } else {
                 return "Alerts";
             }
        }
    }
}
