/*
 * Shows the post-sign-up intro screen; its start button calls popToRoot on the hosting
 * MainActivity and shows the next onboarding fragment without adding a back-stack entry.
 */
package com.zalvalor.freestate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvalor.freestate.R;
import com.zalvalor.freestate.activities.MainActivity;

public class SignedUpIntroFragment extends Fragment {

    View _view;
    MainActivity parent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity must be a MainActivity; the start button's navigation calls depend
        // on this cast.
        parent = (MainActivity) getActivity();
        _view = inflater.inflate(R.layout.fragment_signed_up_intro, container, false);
        _view.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                parent.popToRoot();
                parent.replaceFragmentNoBackstack(new DocusignIntroFragment(1));
            }
        });
        return _view;
    }

}
