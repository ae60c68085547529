/*
 * Shows a patient's documents as five swipeable tabs under a header with a back arrow.
 * onCreateView inflates the layout and sets the header title. It wires the back arrow to the
 * activity's fragment back stack, then links the TabLayout to the ViewPager and attaches
 * MyPagerAdapter. The adapter creates a new page fragment for each position and supplies the
 * matching tab title.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;
import com.zalvalor.freestate.models.hospitalpatient.HospitalPatientDetailsData;
import com.google.android.material.tabs.TabLayout;

/**
 * A hospital patient's documents in five tabs (notes, lab reports, pathology reports, images and
 * details) backed by a ViewPager. Each page loads its own data for the current patient.
 */
public class HospitalPatientDocumentFragment extends Fragment {
    public View view;
    MainActivity parent;
    /**
     * Null when the dashboard's list has not loaded yet; the details page fetches its own copy.
     */
    HospitalPatientDetailsData patientDetailsData;

    /**
     * The framework recreates fragments through a no-argument constructor, so after recreation
     * patientDetailsData is null here.
     */
    public HospitalPatientDocumentFragment() {
    }

    public HospitalPatientDocumentFragment(HospitalPatientDetailsData data) {
        patientDetailsData = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity; any other activity makes this cast throw
        // ClassCastException. The back button below uses parent.
        parent = (MainActivity) getActivity();
        view = inflater.inflate(R.layout.fragment_hospital_patient_document, container, false);
        TextView navTitle = view.findViewById(R.id.head_text);
        navTitle.setText(getResources().getString(R.string.my_document));

        view.findViewById(R.id.head_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops the activity's back stack, not the child fragment manager's, which holds
                // only the tab pages.
                parent.getSupportFragmentManager().popBackStack();
            }
        });

        ViewPager viewPager = view.findViewById(R.id.viewPagerTab);
        TabLayout tabLayout = view.findViewById(R.id.tabViewTab);
        // The tabs are made from the adapter's page titles once it is set.
        tabLayout.setupWithViewPager(viewPager);
        // The pages are nested inside this fragment, so they go through getChildFragmentManager;
        // using the activity's manager would mix them with its own fragments.
        viewPager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
        return view;
    }

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        /**
         * NUM_ITEMS must agree with the cases in getItem and getPageTitle; any extra position
         * falls into their default branches and shows another details page.
         */
        private static int NUM_ITEMS = 5;

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public Fragment getItem(int position) {
            // Position 4 and above reach default, so the details page sits at position 4.
            switch (position) {
                case 0:
                    return new HospitalPatientNotesFragment();
                case 1:
                    return new HospitalPatientLabsReportFragment();
                case 2:
                    return new HospitalPatientPathologyReportFragment();
                case 3:
                    return new HospitalPatientImagesFragment();
                default:
                    return new HospitalPatientInfoFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles follow the same order as getItem; changing one switch without the other
            // mislabels the tabs.
            switch (position) {
                case 0:
                    return "Notes";
                case 1:
                    return "Lab Reports";
                case 2:
                    return "Pathology Reports";
                case 3:
                    return "Images";
                default:
                    return "Details";
            }
        }
    }
}
